/*
 * Waits delayMs. If a connection is still desired, it marks the state CONNECTING and relaunches
 * with lastSubscriptionText and reason.
 */
package site.talnenor.nexora.vpn

import kotlinx.coroutines.delay

private suspend fun NexoraVpnService.reconnectAfterDelay(delayMs: Long, reason: String) {
    delay(delayMs)
    if (!connectionStore.desiredConnected()) return
    promote("Переподключение…")
    VpnStateBus.update(TunnelState.CONNECTING)
    launchConnect(lastSubscriptionText, reason)
}
