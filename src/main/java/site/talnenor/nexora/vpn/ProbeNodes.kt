/*
 * Probes all nodes concurrently on Dispatchers.IO and returns their health results in input order.
 * An empty list returns at once, without looking up a network.
 */
package site.talnenor.nexora.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun NexoraVpnService.probeNodes(nodes: List<SubscriptionNode>): List<ServerNodeHealth> {
    if (nodes.isEmpty()) return emptyList()
    // A single lookup is shared by every probe.
    val underlying = findUnderlyingNetwork()
    return coroutineScope {
        nodes.map { node ->
            async(Dispatchers.IO) { probeNode(node, underlying) }
        }.awaitAll()
    }
}
