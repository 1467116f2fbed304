/*
 * Runs an account refresh by passing every account-related Compose state holder, the API client
 * and the session to refreshAccount in one suspend call. The state holders themselves are passed,
 * not their values, so anything refreshAccount writes shows up in the caller's state.
 */
package site.talnenor.nexora.ui

import androidx.compose.runtime.MutableState
import site.talnenor.nexora.account.AccountIdentity
import site.talnenor.nexora.account.AccountSession
import site.talnenor.nexora.account.AccountSnapshot
import site.talnenor.nexora.account.NexoraApiClient
import site.talnenor.nexora.account.NexoraDevice
import site.talnenor.nexora.account.NexoraPaymentHistory
import site.talnenor.nexora.account.NexoraPlan
import site.talnenor.nexora.account.NexoraPromoHistory

/**
 * The session is a non-null AccountSession, so callers must have one in hand before calling.
 * Because this is a suspend function it must run inside a coroutine, and it returns only when
 * refreshAccount returns.
 */
suspend fun refreshAccountSnapshot(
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
    session: AccountSession
) {
    refreshAccount(
        accountBusy = accountBusy,
        api = api,
        snapshot = snapshot,
        devices = devices,
        plans = plans,
        accountIdentity = accountIdentity,
        paymentHistory = paymentHistory,
        promoHistory = promoHistory,
        devicesLoaded = devicesLoaded,
        message = message,
        session = session
    )
}
