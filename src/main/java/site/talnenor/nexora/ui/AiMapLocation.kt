/*
 * Immutable value pairing a labelled point's country and coordinates with an optional IP.
 */
package site.talnenor.nexora.ui

data class AiMapLocation(
    val label: String,
    val countryName: String,
    val latitude: Double,
    val longitude: Double,
    val ip: String? = null
)
