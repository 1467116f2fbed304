/*
 * Registers an account on the IO dispatcher while driving Compose state: the busy flag stays
 * raised for the whole call, and the message is cleared, then set to a confirmation or a
 * user-facing error.
 */
package site.talnenor.nexora.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import site.talnenor.nexora.account.NexoraApiClient
import site.talnenor.nexora.account.userFacingError

internal suspend fun createAccount(
    accountBusy: MutableState<Boolean>,
    message: MutableState<String?>,
    api: NexoraApiClient,
    email: String,
    password: String,
    linkCode: String,
) {
    accountBusy.value = true
    message.value = null
    try {
        withContext(Dispatchers.IO) {
            api.register(email, password, linkCode)
        }
        message.value = "Аккаунт создан. Подтвердите e-mail и затем войдите."
    } catch (error: Throwable) {
        message.value = userFacingError(error)
    } finally {
        // Runs in finally so a failed registration still lowers the busy flag.
        accountBusy.value = false
    }
}
