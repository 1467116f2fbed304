/*
 * Handles the user's choice of a device slot. It guards against repeated or unsafe selection,
 * binds the slot on the IO dispatcher, then records the choice and refreshes account data. Results
 * and failures reach the screen only through the shared Compose state holders, so execute returns
 * nothing. accountBusy acts as a lock for the whole run and is cleared in finally whatever
 * happens.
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

internal class SelectDeviceJob(
    private val device: NexoraDevice,
    private val currentHwidHash: String?,
    private val bindingStore: DeviceBindingStore,
    private val activeSession: AccountSession,
    private val accountBusy: MutableState<Boolean>,
    private val selectedDeviceId: MutableState<String?>,
    private val tunnelState: State<TunnelState>,
    private val message: MutableState<String?>,
    private val currentDeviceType: String,
    private val api: NexoraApiClient,
    private val snapshot: MutableState<AccountSnapshot?>,
    private val devices: MutableState<List<NexoraDevice>>,
    private val plans: MutableState<List<NexoraPlan>>,
    private val accountIdentity: MutableState<AccountIdentity?>,
    private val paymentHistory: MutableState<List<NexoraPaymentHistory>>,
    private val promoHistory: MutableState<List<NexoraPromoHistory>>,
    private val devicesLoaded: MutableState<Boolean>,
    private val tab: MutableState<Tab>,
) {
    suspend fun execute() {
            // Returns silently while another account action is running or when this slot is
            // already selected, so a repeated tap does nothing.
            if (accountBusy.value || device.id == selectedDeviceId.value) return
            val state = tunnelState.value
            // Switching slots while the tunnel is up or starting is refused, and the user is told
            // to disconnect first.
            if (state == TunnelState.CONNECTED || state == TunnelState.CONNECTING) {
                message.value = "Сначала отключите VPN, затем выберите другое устройство."
                return
            }
            // Without a hardware hash the binding check cannot run, so the job stops here with a
            // message and never sets accountBusy.
            val hwid = currentHwidHash ?: run {
                message.value = "Android не предоставил идентификатор устройства."
                return
            }
            accountBusy.value = true
            message.value = null
            try {
                // The check and bind run on the IO dispatcher. Their error() throws land in the
                // catch below and are shown through userFacingError.
                val selected = withContext(Dispatchers.IO) {
                    SelectDeviceBinding(device, currentDeviceType, hwid, api, activeSession)()
                }
                // The selection goes into state and into bindingStore, keyed by the session email,
                // only after the bind succeeds. A failed bind therefore leaves the previous choice
                // untouched.
                selectedDeviceId.value = selected.id
                bindingStore.save(
                    email = activeSession.email,
                    deviceId = selected.id,
                )
                message.value = "Устройство выбрано: ${selected.displayName ?: selected.type}"
                // If refreshAccount throws, the slot stays selected and saved, but the catch
                // replaces the success message with the error and the tab stays put. The tab
                // switches to HOME only when this call returns normally.
                refreshAccount(
                    accountBusy,
                    api,
                    snapshot,
                    devices,
                    plans,
                    accountIdentity,
                    paymentHistory,
                    promoHistory,
                    devicesLoaded,
                    message,
                    activeSession,
                )
                tab.value = Tab.HOME
            } catch (e: Throwable) {
                message.value = userFacingError(e)
            } finally {
                accountBusy.value = false
            }
        }
}
