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
 * Forwards to refreshAccount, renaming each *State to its parameter and activeSession to session.
 * Named arguments keep same-typed states apart, for example accountBusyState and
 * devicesLoadedState are both MutableState<Boolean>.
 */
internal suspend fun refreshAccountSession(
    accountBusyState: MutableState<Boolean>,
    api: NexoraApiClient,
    snapshotState: MutableState<AccountSnapshot?>,
    devicesState: MutableState<List<NexoraDevice>>,
    plansState: MutableState<List<NexoraPlan>>,
    accountIdentityState: MutableState<AccountIdentity?>,
    paymentHistoryState: MutableState<List<NexoraPaymentHistory>>,
    promoHistoryState: MutableState<List<NexoraPromoHistory>>,
    devicesLoadedState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    activeSession: AccountSession,
) = refreshAccount(
    accountBusy = accountBusyState,
    api = api,
    snapshot = snapshotState,
    devices = devicesState,
    plans = plansState,
    accountIdentity = accountIdentityState,
    paymentHistory = paymentHistoryState,
    promoHistory = promoHistoryState,
    devicesLoaded = devicesLoadedState,
    message = messageState,
    session = activeSession,
)
