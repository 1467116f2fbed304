/*
 * Holds one proxy endpoint parsed from a subscription line.
 */
package site.talnenor.nexora.vpn

data class SubscriptionNode(
    val index: Int,
    val label: String,
    val host: String,
    val port: Int,
)
