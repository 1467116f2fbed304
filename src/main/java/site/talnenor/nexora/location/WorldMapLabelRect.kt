package site.talnenor.nexora.location

/**
 * A label's box in screen pixels.
 */
data class WorldMapLabelRect(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
) {
    val right: Float get() = x + width
    val bottom: Float get() = y + height

    fun contains(point: WorldMapScreenPoint): Boolean = point.x in x..right && point.y in y..bottom

    /** The point of the rect nearest to [point], where a leader line from that pin ends. */
    fun leader(point: WorldMapScreenPoint): WorldMapScreenPoint =
        WorldMapScreenPoint(point.x.coerceIn(x, right), point.y.coerceIn(y, bottom))
}
