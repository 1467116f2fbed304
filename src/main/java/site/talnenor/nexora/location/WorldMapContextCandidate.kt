/*
 * Named screen point with the label size to place for it.
 */
package site.talnenor.nexora.location

data class WorldMapContextCandidate(
    val name: String,
    val point: WorldMapScreenPoint,
    val width: Float,
    val height: Float,
)
