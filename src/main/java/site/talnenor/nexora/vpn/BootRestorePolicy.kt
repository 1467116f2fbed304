/*
 * Returns true only when a connection is wanted, a session and selected device exist, and VPN
 * permission is granted.
 */
package site.talnenor.nexora.vpn

object BootRestorePolicy {
    fun shouldRestore(
        desiredConnected: Boolean,
        hasSession: Boolean,
        hasSelectedDevice: Boolean,
        vpnPermissionGranted: Boolean,
    ): Boolean = desiredConnected && hasSession && hasSelectedDevice && vpnPermissionGranted
}
