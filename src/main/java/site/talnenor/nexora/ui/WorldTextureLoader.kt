/*
 * Decodes the world atlas drawable into an ImageBitmap through AiArtworkCache on
 * Dispatchers.Default; the result is nullable, so callers must handle a missing bitmap.
 */
package site.talnenor.nexora.ui

import android.content.res.Resources
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import site.talnenor.nexora.R

private class WorldTextureLoader(
    private val resources: Resources
) {
    suspend operator fun invoke(): ImageBitmap? = withContext(Dispatchers.Default) {
        AiArtworkCache.decode(resources, R.drawable.nexora_world_atlas)
    }
}
