/*
 * Checks whether this Android device may use a device slot, and binds the slot when it is still
 * free.
 */
package site.talnenor.nexora.ui

import site.talnenor.nexora.account.AccountSession
import site.talnenor.nexora.account.NexoraApiClient
import site.talnenor.nexora.account.NexoraDevice
import site.talnenor.nexora.account.SubscriptionResolver

internal class SelectDeviceBinding(
    private val device: NexoraDevice,
    private val currentDeviceType: String,
    private val hwid: String,
    private val api: NexoraApiClient,
    private val activeSession: AccountSession,
) {
    suspend operator fun invoke(): NexoraDevice {
            if (device.status != "ACTIVE") error("Это устройство неактивно.")
            if (!SubscriptionResolver.isCompatibleAndroidDeviceType(device.type, currentDeviceType)) {
                error("Этот слот не подходит текущему Android-устройству.")
            }
            // The checks run in order: status, then type, then hash. A slot already holding this
            // hash comes back unchanged with no API call. A null or blank hash counts as free and
            // is bound through the API. Any other hash throws through error(), as the two checks
            // above do.
            return if (device.hwidHash == hwid) {
                device
            } else if (device.hwidHash.isNullOrBlank()) {
                api.bindAndroidDevice(activeSession, device.id, hwid)
            } else {
                error("Это устройство уже привязано к другому Android-устройству.")
            }
        }
}
