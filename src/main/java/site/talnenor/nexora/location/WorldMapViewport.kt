package site.talnenor.nexora.location

import kotlin.math.min

/**
 * The map box in pixels and the insets kept clear at each side. The content area lies between the
 * insets; at zoom 1 the whole 2:1 world fits inside it, centred on the anchor.
 */
data class WorldMapViewport(
    val width: Int,
    val height: Int,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    /** Never below 1px, so an unmeasured box never divides by zero. */
    val contentWidth: Float get() = (width - left - right).coerceAtLeast(1f)
    val contentHeight: Float get() = (height - top - bottom).coerceAtLeast(1f)

    /** World size at zoom 1: as wide as fits both the content width and twice its height. */
    val worldWidth: Float get() = min(contentWidth, contentHeight * 2f)
    val worldHeight: Float get() = worldWidth / 2f

    /** The content centre, where the camera centre is drawn. */
    val anchorX: Float get() = left + contentWidth / 2f
    val anchorY: Float get() = top + contentHeight / 2f
}
