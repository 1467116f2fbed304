/*
 * Snapshot for the map: client location, origin status, located servers and a resolving flag.
 */
package site.talnenor.nexora.location

data class MapLocationState(
    val clientLocation: ApproximateIpLocation? = null,
    val originStatus: OriginLocationStatus = OriginLocationStatus.UNAVAILABLE,
    val servers: List<LocatedMapServer> = emptyList(),
    val resolvingServers: Boolean = false,
)
