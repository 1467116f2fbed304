/*
 * Asks the server to end the session on the IO dispatcher and swallows any failure, so logout
 * errors never reach the caller.
 */
package site.talnenor.nexora.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import site.talnenor.nexora.account.AccountSession
import site.talnenor.nexora.account.NexoraApiClient

internal suspend fun logoutSession(api: NexoraApiClient, activeSession: AccountSession) {
    withContext(Dispatchers.IO) { runCatching { api.logout(activeSession) } }
}
