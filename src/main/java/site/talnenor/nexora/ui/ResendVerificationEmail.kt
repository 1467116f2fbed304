/*
 * Offers three ways to resend the verification e-mail. The first sets the busy flag and the
 * message itself. The second works from the signed-in session and refreshes the account state
 * after a send succeeds. The third only forwards the API call. The two stateful versions set
 * accountBusy to true and clear message before the call, then reset the flag at the end.
 */
package site.talnenor.nexora.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import site.talnenor.nexora.account.AccountIdentity
import site.talnenor.nexora.account.AccountSession
import site.talnenor.nexora.account.AccountSnapshot
import site.talnenor.nexora.account.NexoraApiClient
import site.talnenor.nexora.account.NexoraDevice
import site.talnenor.nexora.account.NexoraPaymentHistory
import site.talnenor.nexora.account.NexoraPlan
import site.talnenor.nexora.account.NexoraPromoHistory

suspend fun resendVerificationEmail(
    accountBusy: MutableState<Boolean>,
    message: MutableState<String?>,
    api: NexoraApiClient,
    email: String
) {
    accountBusy.value = true
    message.value = null
    try {
        withContext(Dispatchers.IO) { api.resendVerification(email) }
        message.value = "Письмо подтверждения отправлено повторно."
    } catch (_: Throwable) {
        message.value = "Не удалось отправить письмо подтверждения. Повторите позже."
    } finally {
        accountBusy.value = false
    }
}

/**
 * Uses the session's e-mail rather than a typed one. It also passes every account holder to
 * refreshAccount, so the snapshot, devices, plans and histories are reloaded once the send
 * succeeds.
 */
internal suspend fun resendVerificationEmail(
    activeSession: AccountSession,
    accountBusy: MutableState<Boolean>,
    message: MutableState<String?>,
    api: NexoraApiClient,
    snapshot: MutableState<AccountSnapshot?>,
    devices: MutableState<List<NexoraDevice>>,
    plans: MutableState<List<NexoraPlan>>,
    accountIdentity: MutableState<AccountIdentity?>,
    paymentHistory: MutableState<List<NexoraPaymentHistory>>,
    promoHistory: MutableState<List<NexoraPromoHistory>>,
    devicesLoaded: MutableState<Boolean>,
) {
    accountBusy.value = true
    message.value = null
    // A failed send lands here; refreshAccount reports its own failures in message.
    runCatching {
        withContext(Dispatchers.IO) { api.resendVerification(activeSession.email) }
        message.value = "Письмо подтверждения отправлено повторно."
        // refreshAccount runs only after the send succeeds and the success message is set. Any
        // exception that escapes it also reaches onFailure, which replaces the success text with
        // the failure message.
        refreshAccount(accountBusy, api, snapshot, devices, plans, accountIdentity, paymentHistory, promoHistory, devicesLoaded, message, activeSession)
    }.onFailure { message.value = "Не удалось отправить письмо подтверждения. Повторите позже." }
    // runCatching catches every Throwable from the block, so this line runs after both success and
    // failure.
    accountBusy.value = false
}

/**
 * Has no busy flag, no message and no dispatcher switch. The call runs in the caller's context,
 * and any exception goes to the caller.
 */
internal suspend fun resendVerificationEmail(
    api: NexoraApiClient,
    email: String,
) {
    api.resendVerification(email)
}
