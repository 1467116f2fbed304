/*
 * One atlas city: map point, rank, minimum zoom, and population defaulting to zero.
 */
package site.talnenor.nexora.ui

import site.talnenor.nexora.location.WorldMapPoint

internal data class AtlasCity(
    val name: String,
    val point: WorldMapPoint,
    val rank: Int,
    val minZoom: Float,
    val population: Long = 0L
)
