package site.talnenor.nexora.vpn

import android.net.Network
import android.os.SystemClock
import java.net.InetSocketAddress
import java.net.Socket

internal suspend fun NexoraVpnService.probeNode(node: SubscriptionNode, underlying: Network?): ServerNodeHealth {
    val started = SystemClock.elapsedRealtime()
    val ok = runCatching {
        // Without an underlying network, the plain socket must be protected, otherwise the probe
        // would route through this VPN. A socket that cannot be protected is closed first.
        val socket = underlying?.socketFactory?.createSocket()
            ?: Socket().also { check(protect(it).also { ok -> if (!ok) it.close() }) { "Не удалось исключить probe-сокет из VPN" } }
        socket.use {
            it.tcpNoDelay = true
            val address = underlying?.getAllByName(node.host)?.firstOrNull()
            val endpoint = if (address != null) {
                InetSocketAddress(address, node.port)
            } else {
                InetSocketAddress(node.host, node.port)
            }
            it.connect(endpoint, NexoraVpnService.NODE_PROBE_TIMEOUT_MS)
        }
    }
        .isSuccess
    val latency = if (ok) {
        // Measured time includes DNS lookup and socket setup, not just the handshake.
        SystemClock.elapsedRealtime() - started
    } else {
        null
    }
    return ServerNodeHealth(node.index, node.label, ok, latency, node.host)
}
