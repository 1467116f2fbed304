/*
 * Captures runtime mode, the active node if any, each node's health and the last switch reason.
 */
package site.talnenor.nexora.vpn

data class ServerRuntimeSnapshot(
    val mode: ServerMode = ServerMode.AUTO,
    val activeIndex: Int? = null,
    val activeLabel: String? = null,
    val nodes: List<ServerNodeHealth> = emptyList(),
    val lastSwitchReason: String? = null
)
