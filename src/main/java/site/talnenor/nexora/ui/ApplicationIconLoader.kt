/*
 * Loads an installed app's icon as an 80x80 Compose image on the IO dispatcher, and yields null
 * until loading finishes or if it fails.
 */
package site.talnenor.nexora.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import site.talnenor.nexora.routing.LaunchableApp

@Composable
internal fun rememberApplicationIcon(app: LaunchableApp): ImageBitmap? {
    // The coroutine uses the application context rather than the current one.
    val context = LocalContext.current.applicationContext
    // A new packageName restarts loading; the previous value stays in the state until the new
    // result overwrites it.
    return produceState<ImageBitmap?>(initialValue = null, app.packageName) {
        value = withContext(Dispatchers.IO) {
            // Any exception, such as an unknown package, yields null instead of propagating.
            runCatching {
                context.packageManager.getApplicationIcon(app.packageName).toBitmap(80, 80).asImageBitmap()
            }.getOrNull()
        }
    }.value
}
