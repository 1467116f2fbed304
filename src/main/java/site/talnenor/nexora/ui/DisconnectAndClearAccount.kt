/*
 * Signs the user out: it asks the server to log out, tells the VPN service to disconnect, wipes
 * the stored session, device binding and subscription data, and then resets every account-related
 * Compose state passed in.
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
import site.talnenor.nexora.account.NexoraPromoHistory
import site.talnenor.nexora.account.SecureSessionStore
import site.talnenor.nexora.account.SecureSubscriptionStore
import site.talnenor.nexora.vpn.NexoraVpnService

internal suspend fun disconnectAndClearAccount(
    context: Context,
    sessionStore: SecureSessionStore,
    bindingStore: DeviceBindingStore,
    activeSession: AccountSession,
    api: NexoraApiClient,
    sessionState: MutableState<AccountSession?>,
    snapshotState: MutableState<AccountSnapshot?>,
    accountIdentityState: MutableState<AccountIdentity?>,
    paymentHistoryState: MutableState<List<NexoraPaymentHistory>>,
    promoHistoryState: MutableState<List<NexoraPromoHistory>>,
    telegramLinkCodeState: MutableState<String?>,
    devicesState: MutableState<List<NexoraDevice>>,
    devicesLoadedState: MutableState<Boolean>,
    selectedDeviceIdState: MutableState<String?>,
) {
    // Logout runs on the IO dispatcher and is awaited, so the local clearing below starts only
    // after the request finishes or fails.
    withContext(Dispatchers.IO) {
        // runCatching drops any failure, so a network error never stops the local sign-out.
        runCatching { api.logout(activeSession) }
    }
    context.startService(
        Intent(context, NexoraVpnService::class.java).setAction(NexoraVpnService.ACTION_DISCONNECT),
    )
    sessionStore.clear()
    // Only the binding stored under this session's email is cleared.
    bindingStore.clear(activeSession.email)
    SecureSubscriptionStore(context).clear()
    // These writes run on the caller's context after withContext returns. Optional values go to
    // null, lists go to empty, and the devices-loaded flag goes back to false.
    sessionState.value = null
    snapshotState.value = null
    accountIdentityState.value = null
    paymentHistoryState.value = emptyList()
    promoHistoryState.value = emptyList()
    telegramLinkCodeState.value = null
    devicesState.value = emptyList()
    devicesLoadedState.value = false
    selectedDeviceIdState.value = null
}
