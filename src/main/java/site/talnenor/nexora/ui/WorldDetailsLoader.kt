/*
 * Suspending loader that reads atlas borders and cities through WorldDetailsCache on
 * Dispatchers.Default, keeping that work off the main thread.
 */
package site.talnenor.nexora.ui

import android.content.res.Resources
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class WorldDetailsLoader(
    private val resources: Resources
) {
    suspend operator fun invoke(): AtlasDetails = withContext(Dispatchers.Default) {
        WorldDetailsCache.load(resources)
    }
}
