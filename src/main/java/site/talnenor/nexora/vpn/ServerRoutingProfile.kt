/*
 * Groups a server's route order, direct, block and proxy site and IP lists, and domain strategy.
 */
package site.talnenor.nexora.vpn

data class ServerRoutingProfile(
    val routeOrder: String,
    val directSites: List<String>,
    val directIp: List<String>,
    val blockSites: List<String>,
    val blockIp: List<String>,
    val proxySites: List<String>,
    val proxyIp: List<String>,
    val domainStrategy: String
)
