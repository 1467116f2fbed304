/*
 * Restarts the VPN service after a device boot or an app update when BootRestorePolicy approves.
 * The decision uses the stored wish to stay connected, a saved session, a device binding for that
 * session's email, and existing VPN consent. Any exception from the stores or the service start is
 * caught and dropped.
 */
package site.talnenor.nexora.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.core.content.ContextCompat
import site.talnenor.nexora.account.DeviceBindingStore
import site.talnenor.nexora.account.SecureSessionStore

class NexoraBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (
            intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) {
            return
        }
        runCatching {
            val desiredConnected = VpnConnectionStore(context).desiredConnected()
            val session = SecureSessionStore(context).load()
            // With no session there is no binding lookup, and the null binding counts as no
            // selected device.
            val binding = session?.let { DeviceBindingStore(context).load(it.email) }
            if (
                BootRestorePolicy.shouldRestore(
                    desiredConnected = desiredConnected,
                    hasSession = session != null,
                    hasSelectedDevice = !binding.isNullOrBlank(),
                    vpnPermissionGranted = VpnService.prepare(context) == null,
                )
            ) {
                // A foreground-service start is used because background service starts are
                // restricted on newer Android versions.
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, NexoraVpnService::class.java).setAction(NexoraVpnService.ACTION_CONNECT),
                )
            }
        }
    }
}
