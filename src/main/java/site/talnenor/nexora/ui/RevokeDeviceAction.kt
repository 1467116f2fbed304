/*
 * Revokes a device on the server while showing a busy flag and a status message. Once the call
 * succeeds, it disconnects the VPN and clears the stored binding if the revoked device was the
 * selected one. It then reloads account data through refreshAccount and switches to the devices
 * tab. Any thrown error is turned into a user-facing message.
 */
package site.talnenor.nexora.ui

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import site.talnenor.nexora.account.AccountIdentity
import site.talnenor.nexora.account.AccountSession
import site.talnenor.nexora.account.AccountSnapshot
import site.talnenor.nexora.account.DeviceBindingStore
import site.talnenor.nexora.account.NexoraApiClient
import site.talnenor.nexora.account.NexoraDevice
import site.talnenor.nexora.account.NexoraPaymentHistory
import site.talnenor.nexora.account.NexoraPlan
import site.talnenor.nexora.account.NexoraPromoHistory
import site.talnenor.nexora.account.userFacingError
import site.talnenor.nexora.vpn.NexoraVpnService

internal suspend fun revokeDeviceAction(
    device: NexoraDevice,
    context: Context,
    bindingStore: DeviceBindingStore,
    activeSession: AccountSession,
    accountBusy: MutableState<Boolean>,
    message: MutableState<String?>,
    api: NexoraApiClient,
    selectedDeviceId: MutableState<String?>,
    snapshot: MutableState<AccountSnapshot?>,
    devices: MutableState<List<NexoraDevice>>,
    plans: MutableState<List<NexoraPlan>>,
    accountIdentity: MutableState<AccountIdentity?>,
    paymentHistory: MutableState<List<NexoraPaymentHistory>>,
    promoHistory: MutableState<List<NexoraPromoHistory>>,
    devicesLoaded: MutableState<Boolean>,
    tab: MutableState<Tab>
) {
    // The busy flag is raised and the old message cleared before any work starts, so the UI shows
    // the pending request.
    accountBusy.value = true
    message.value = null
    try {
        // The revoke runs on the IO dispatcher. If it throws, none of the local cleanup below
        // runs.
        withContext(Dispatchers.IO) { api.revokeDevice(activeSession, device.id) }
        // The revoked device is the one in use: stop the tunnel and forget the binding
        if (selectedDeviceId.value == device.id) {
            context.startService(Intent(context, NexoraVpnService::class.java).setAction(NexoraVpnService.ACTION_DISCONNECT))
            selectedDeviceId.value = null
            // The binding is cleared for the session's email, not for the device id.
            bindingStore.clear(activeSession.email)
        }
        message.value = "Устройство отозвано."
        // The success message is set before the refresh, and message is also passed to
        // refreshAccount.
        refreshAccount(accountBusy, api, snapshot, devices, plans, accountIdentity, paymentHistory, promoHistory, devicesLoaded, message, activeSession)
        tab.value = Tab.DEVICES
    } catch (throwable: Throwable) {
        message.value = userFacingError(throwable)
    } finally {
        // This runs in finally, so the busy flag drops on both success and failure.
        accountBusy.value = false
    }
}
