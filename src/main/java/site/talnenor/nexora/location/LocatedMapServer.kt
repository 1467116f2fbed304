/*
 * Pairs a server's index, label and host with its approximate location.
 */
package site.talnenor.nexora.location

data class LocatedMapServer(
    val index: Int,
    val label: String,
    val host: String,
    val location: ApproximateIpLocation,
    val isStale: Boolean,
)
