/*
 * One time-stamped reading of receive and transmit rates, held as a value.
 */
package site.talnenor.nexora.ui

internal data class NetworkSample(
    val elapsedMs: Long,
    val rxMbps: Float,
    val txMbps: Float
)
