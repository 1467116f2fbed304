package site.talnenor.nexora.location

/**
 * A point on the world map, normalized 0..1: x runs west to east, y north to south.
 */
data class WorldMapPoint(
    val x: Float,
    val y: Float,
)
