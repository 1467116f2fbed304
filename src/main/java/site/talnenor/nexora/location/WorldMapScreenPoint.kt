package site.talnenor.nexora.location

/**
 * A point in screen pixels, measured from the map box's top-left corner.
 */
data class WorldMapScreenPoint(
    val x: Float,
    val y: Float,
)
