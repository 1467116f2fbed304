/*
 * Records one server node's reachability, with optional latency and host.
 */
package site.talnenor.nexora.vpn

data class ServerNodeHealth(
    val index: Int,
    val label: String,
    val reachable: Boolean,
    val latencyMs: Long? = null,
    val host: String? = null
)
