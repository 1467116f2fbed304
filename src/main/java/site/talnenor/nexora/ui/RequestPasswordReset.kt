/*
 * Asks the API to send a password-reset e-mail off the main thread, and reports the outcome
 * through the shared busy flag and message state.
 */
package site.talnenor.nexora.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import site.talnenor.nexora.account.NexoraApiClient

suspend fun requestPasswordReset(
    accountBusy: MutableState<Boolean>,
    message: MutableState<String?>,
    api: NexoraApiClient,
    email: String
) {
    accountBusy.value = true
    // Clearing the message first means an old result never stays on screen while the new request
    // runs.
    message.value = null
    try {
        withContext(Dispatchers.IO) { api.requestPasswordReset(email) }
        // The success text does not say whether the address exists, so the same message appears
        // for any address the server accepts.
        message.value = "Если такой e-mail зарегистрирован, письмо для сброса пароля отправлено."
    } catch (_: Throwable) {
        message.value = "Не удалось запросить сброс пароля. Повторите позже."
    } finally {
        // The finally block clears the busy flag on both success and failure.
        accountBusy.value = false
    }
}
