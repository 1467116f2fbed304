/*
 * Creates a device for the signed-in account from Compose UI state, then refreshes the account and
 * switches to the home tab. Guard checks run first and report only through message. accountBusy
 * then blocks re-entry for the whole operation and is cleared in finally. Network calls run on
 * Dispatchers.IO, while every state write happens in the caller's context.
 */
package site.talnenor.nexora.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import site.talnenor.nexora.vpn.TunnelState

@Suppress("LongParameterList")
internal suspend fun createDeviceAndRefresh(
    currentHwidHash: String?,
    bindingStore: DeviceBindingStore,
    activeSession: AccountSession,
    accountBusy: MutableState<Boolean>,
    tunnelState: State<TunnelState>,
    message: MutableState<String?>,
    snapshot: MutableState<AccountSnapshot?>,
    api: NexoraApiClient,
    currentDeviceType: String,
    displayName: String,
    selectedDeviceId: MutableState<String?>,
    devices: MutableState<List<NexoraDevice>>,
    plans: MutableState<List<NexoraPlan>>,
    accountIdentity: MutableState<AccountIdentity?>,
    paymentHistory: MutableState<List<NexoraPaymentHistory>>,
    promoHistory: MutableState<List<NexoraPromoHistory>>,
    devicesLoaded: MutableState<Boolean>,
    tab: MutableState<Tab>,
) {
    // Returns without a message while another account operation holds the busy flag, so the
    // current message is left as it is.
    if (accountBusy.value) return
    // A device is refused while the tunnel is CONNECTED or CONNECTING; any other tunnel state
    // passes.
    if (tunnelState.value == TunnelState.CONNECTED || tunnelState.value == TunnelState.CONNECTING) {
        message.value = "Сначала отключите VPN, затем создайте другое устройство."
        return
    }
    val limitSnapshot = snapshot.value
    // With no snapshot yet, or a limit of zero or less, the check is skipped. For example, a limit
    // of 3 with 3 active devices is refused, while 2 active devices pass.
    if (limitSnapshot != null && limitSnapshot.deviceLimit > 0 && limitSnapshot.activeDevices >= limitSnapshot.deviceLimit) {
        message.value = "Достигнут лимит устройств в тарифе. Освободите слот в личном кабинете."
        return
    }
    val hwid = currentHwidHash
    if (hwid == null) {
        message.value = "Android не предоставил идентификатор устройства."
        return
    }
    // The flag is set only after every guard has passed, so an early return never leaves it stuck
    // at true. Clearing message removes any earlier text.
    accountBusy.value = true
    message.value = null
    try {
        val device = withContext(Dispatchers.IO) { createNamedDevice(api, activeSession, currentDeviceType, displayName, hwid) }
        // The new id is selected and saved under the session email before the subscription wait,
        // so the binding is kept even if a later step throws.
        selectedDeviceId.value = device.id
        bindingStore.save(activeSession.email, device.id)
        message.value = "Устройство создано. Готовлю профиль…"
        withContext(Dispatchers.IO) { awaitDeviceSubscriptionUrl(api, activeSession, device, hwid, currentDeviceType) }
        message.value = "Устройство готово: ${device.displayName ?: device.type}"
        // refreshAccount is called while accountBusy is still true. The tab switches to HOME only
        // if this call returns without throwing.
        refreshAccount(accountBusy, api, snapshot, devices, plans, accountIdentity, paymentHistory, promoHistory, devicesLoaded, message, activeSession)
        tab.value = Tab.HOME
    } catch (error: Throwable) {
        // Any failure from creation or preparation replaces the progress message.
        message.value = userFacingError(error)
    } finally {
        accountBusy.value = false
    }
}
