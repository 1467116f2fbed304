package site.talnenor.nexora.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import site.talnenor.nexora.account.AccountIdentity
import site.talnenor.nexora.account.AccountSession
import site.talnenor.nexora.account.AccountSnapshot
import site.talnenor.nexora.account.DeviceBindingStore
import site.talnenor.nexora.account.NexoraApiClient
import site.talnenor.nexora.account.NexoraCheckout
import site.talnenor.nexora.account.NexoraDevice
import site.talnenor.nexora.account.NexoraPaymentHistory
import site.talnenor.nexora.account.NexoraPlan
import site.talnenor.nexora.account.NexoraPromoHistory
import site.talnenor.nexora.account.userFacingError

/**
 * Reloads summary, identity, devices, plans, payments and promo history into the given states.
 * With a binding store, the selected device is restored from it when that slot is still listed.
 * A failure is reported through userFacingError into message and does not propagate. accountBusy
 * is held during the load and then set back to what the caller had.
 */
@Suppress("LongParameterList")
internal suspend fun refreshAccount(
    accountBusy: MutableState<Boolean>,
    api: NexoraApiClient,
    snapshot: MutableState<AccountSnapshot?>,
    devices: MutableState<List<NexoraDevice>>,
    plans: MutableState<List<NexoraPlan>>,
    accountIdentity: MutableState<AccountIdentity?>,
    paymentHistory: MutableState<List<NexoraPaymentHistory>>,
    promoHistory: MutableState<List<NexoraPromoHistory>>,
    devicesLoaded: MutableState<Boolean>,
    message: MutableState<String?>,
    session: AccountSession,
    selectedDeviceId: MutableState<String?>? = null,
    bindingStore: DeviceBindingStore? = null,
) {
    val wasBusy = accountBusy.value
    accountBusy.value = true
    try {
        // Each call runs on IO; the states are written back on the caller's dispatcher.
        snapshot.value = withContext(Dispatchers.IO) { api.accountSnapshot(session) }
        accountIdentity.value = withContext(Dispatchers.IO) { api.accountIdentity(session) }
        devices.value = withContext(Dispatchers.IO) { api.devices(session) }
        devicesLoaded.value = true
        plans.value = withContext(Dispatchers.IO) { api.plans() }
        paymentHistory.value = withContext(Dispatchers.IO) { api.payments(session) }
        promoHistory.value = withContext(Dispatchers.IO) { api.promoHistory(session) }
        if (selectedDeviceId != null && bindingStore != null) {
            selectedDeviceId.value = bindingStore.load(session.email)?.takeIf { id -> devices.value.any { it.id == id } }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        message.value = userFacingError(error)
    } finally {
        accountBusy.value = wasBusy
    }
}

/** Opens a payment page or other link in the browser. */
internal fun openExternal(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** The device's https subscription URL, else the access link from the API. Blocking. */
internal fun profileUrl(device: NexoraDevice, api: NexoraApiClient, activeSession: AccountSession): String =
    device.subscriptionUrl?.takeIf { it.startsWith("https://") }
        ?: api.deviceSubscriptionUrl(activeSession, device.id)

/** Offers the profile link to the share sheet; false when no app takes it. */
internal fun shareProfile(context: Context, payload: String): Boolean {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, payload)
    if (send.resolveActivity(context.packageManager) == null) return false
    context.startActivity(Intent.createChooser(send, "Профиль NEXORA").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    return true
}

/** A plan checkout with its own idempotency key per attempt. Blocking. */
internal fun checkout(api: NexoraApiClient, session: AccountSession, plan: NexoraPlan): NexoraCheckout =
    api.checkout(session, plan.id, "android-checkout-${UUID.randomUUID()}")
