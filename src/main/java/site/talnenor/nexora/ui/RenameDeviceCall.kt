/*
 * Renames a device by handing its id, the new display name and the active session to the API
 * client, and returns whatever device the client gives back.
 */
package site.talnenor.nexora.ui

import site.talnenor.nexora.account.AccountSession
import site.talnenor.nexora.account.NexoraApiClient
import site.talnenor.nexora.account.NexoraDevice

internal class RenameDeviceCall(
    private val api: NexoraApiClient,
    private val activeSession: AccountSession,
    private val device: NexoraDevice,
    private val displayName: String,
) {
    suspend operator fun invoke(): NexoraDevice {
            return api.renameDevice(activeSession, device.id, displayName)
        }
}
