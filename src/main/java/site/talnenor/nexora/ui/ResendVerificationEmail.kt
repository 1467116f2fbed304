package site.talnenor.nexora.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import site.talnenor.nexora.account.NexoraApiClient

suspend fun resendVerificationEmail(
    accountBusy: MutableState<Boolean>,
    message: MutableState<String?>,
    api: NexoraApiClient,
    email: String
) {
    accountBusy.value = true
    // Clears any earlier result so a stale message never shows during the request.
    message.value = null
    try {
        withContext(Dispatchers.IO) { api.resendVerification(email) }
        message.value = "Письмо подтверждения отправлено повторно."
    } catch (_: Throwable) {
        message.value = "Не удалось отправить письмо подтверждения. Повторите позже."
    } finally {
        // Releases the busy flag after success or failure alike.
        accountBusy.value = false
    }
}
