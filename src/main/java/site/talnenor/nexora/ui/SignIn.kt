/*
 * Logs in with e-mail and password on the IO dispatcher, stores the session it gets back, then
 * publishes it to the UI state.
 */
package site.talnenor.nexora.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import site.talnenor.nexora.account.AccountSession
import site.talnenor.nexora.account.NexoraApiClient
import site.talnenor.nexora.account.SecureSessionStore

suspend fun signIn(
    sessionStore: SecureSessionStore,
    accountBusy: MutableState<Boolean>,
    message: MutableState<String?>,
    api: NexoraApiClient,
    email: String,
    password: String,
    sessionState: MutableState<AccountSession?>
) {
    accountBusy.value = true
    message.value = null
    try {
        val result = withContext(Dispatchers.IO) { api.login(email, password) }
        // The session is saved before it is set in the state. If saving throws, sessionState keeps
        // its old value and the failure message is shown.
        sessionStore.save(result)
        sessionState.value = result
    } catch (_: Throwable) {
        // Any failure, whether from the login or the save, gets this one generic message. A
        // successful sign-in leaves the message null.
        message.value = "Проверьте почту, пароль и состояние учётной записи"
    } finally {
        accountBusy.value = false
    }
}
