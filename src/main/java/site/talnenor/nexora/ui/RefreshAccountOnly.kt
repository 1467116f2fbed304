/*
 * Refreshes account data by passing the given session and state holders straight to
 * refreshAccount. Unlike createDeviceAndRefresh, it checks neither accountBusy nor tunnel state
 * first, and it sets no message of its own.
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

internal suspend fun refreshAccountOnly(
    activeSession: AccountSession,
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
) {
    // The arguments are reordered here: the session, which comes first in this function's
    // parameters, is passed last. Each state holder goes through unchanged, so any writes
    // refreshAccount makes land in the caller's state.
    refreshAccount(accountBusy, api, snapshot, devices, plans, accountIdentity, paymentHistory, promoHistory, devicesLoaded, message, activeSession)
}
