/*
 * Pairs a candidate with the rectangle chosen for its label.
 */
package site.talnenor.nexora.location

data class WorldMapContextLabel(
    val candidate: WorldMapContextCandidate,
    val rect: WorldMapLabelRect,
)
