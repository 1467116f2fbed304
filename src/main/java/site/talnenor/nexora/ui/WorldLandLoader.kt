/*
 * Suspending loader that builds the world land outline Path through WorldLandCache on
 * Dispatchers.Default, keeping that work off the main thread.
 */
package site.talnenor.nexora.ui

import android.content.res.Resources
import androidx.compose.ui.graphics.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class WorldLandLoader(
    private val resources: Resources
) {
    suspend operator fun invoke(): Path = withContext(Dispatchers.Default) {
        WorldLandCache.load(resources)
    }
}
