/*
 * One city callout: key, title, city text, color and pin screen point.
 */
package site.talnenor.nexora.ui

import androidx.compose.ui.graphics.Color
import site.talnenor.nexora.location.WorldMapScreenPoint

internal data class MapCityCallout(
    val key: String,
    val title: String,
    val city: String,
    val color: Color,
    val pin: WorldMapScreenPoint
)
