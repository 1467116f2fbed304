/*
 * Defines the app's fixed dark palette and a theme wrapper that applies it through MaterialTheme.
 * After each successful composition outside edit mode, the wrapper finds the hosting Activity and
 * switches status and navigation bar icons to the light-on-dark style.
 */
package site.talnenor.nexora.ui.theme

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

val NexoraBlack = Color(0xFF020A18)
val NexoraPanel = Color(0xB8081B32)
val NexoraPanelAlt = Color(0xD80A294B)
val NexoraBlue = Color(0xFF168BFF)
val NexoraIce = Color(0xFFA8DFFF)
/**
 * These gold names alias the blue and ice colors, so they render identically to NexoraBlue and
 * NexoraIce.
 */
val NexoraGold = NexoraBlue
val NexoraGoldSoft = NexoraIce
val NexoraGreen = Color(0xFF56F29A)
val NexoraText = Color(0xFFF0F8FF)
val NexoraMuted = Color(0xFF9AB7D2)

private val NexoraColors: ColorScheme = darkColorScheme(
    primary = NexoraBlue,
    onPrimary = Color.White,
    secondary = NexoraIce,
    background = NexoraBlack,
    onBackground = NexoraText,
    surface = NexoraPanel,
    onSurface = NexoraText,
    surfaceVariant = NexoraPanelAlt,
    onSurfaceVariant = NexoraMuted,
)

@Composable
fun NexoraTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Edit-mode views, as in layout previews, skip window changes.
    if (!view.isInEditMode) {
        SideEffect {
            // Unwrap the context chain to reach the hosting activity
            val activity = view.context.let { context ->
                var current: Context? = context
                // Walks baseContext until an Activity appears or the chain ends, giving null when
                // none is found.
                while (current is ContextWrapper && current !is Activity) current = current.baseContext
                current as? Activity
            }
            activity?.window?.let { window ->
                val controller = WindowCompat.getInsetsController(window, view)
                // False requests light icons, suited to the dark bar backgrounds.
                controller.isAppearanceLightStatusBars = false
                controller.isAppearanceLightNavigationBars = false
            }
        }
    }
    MaterialTheme(colorScheme = NexoraColors, content = content)
}
