/*
 * Exposes a drawable resource as a Compose image decoded on the Default dispatcher through
 * AiArtworkCache, and gives null until it is ready or if decoding fails.
 */
package site.talnenor.nexora.ui

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun rememberArtworkBitmap(@DrawableRes resource: Int): ImageBitmap? {
    val resources = LocalContext.current.resources
    // Loading reruns only when the resource id changes, and repeated ids are served from the
    // shared cache.
    return produceState<ImageBitmap?>(initialValue = null, resource) {
        value = withContext(Dispatchers.Default) {
            AiArtworkCache.decode(resources, resource)
        }
    }.value
}
