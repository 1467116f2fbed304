/*
 * Immutable value for a map point with city, coordinates and status flags, each flag defaulted so
 * callers pass only what differs.
 */
package site.talnenor.nexora.ui

data class AiMapNode(
    val label: String,
    val countryName: String,
    val cityName: String,
    val latitude: Double,
    val longitude: Double,
    val active: Boolean = false,
    val reachable: Boolean = true,
    val latencyMs: Long? = null,
    val selected: Boolean = false,
    val index: Int = -1,
    val stale: Boolean = false
)
