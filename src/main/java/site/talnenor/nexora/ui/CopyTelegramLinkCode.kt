/*
 * Fetches a Telegram link code for the active session off the main thread, keeps it in Compose
 * state, puts it on the clipboard and reports the outcome through the message state.
 */
package site.talnenor.nexora.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import site.talnenor.nexora.account.AccountSession
import site.talnenor.nexora.account.NexoraApiClient
import site.talnenor.nexora.account.userFacingError

internal suspend fun copyTelegramLinkCode(
    context: Context,
    accountBusy: MutableState<Boolean>,
    api: NexoraApiClient,
    activeSession: AccountSession,
    telegramLinkCode: MutableState<String?>,
    message: MutableState<String?>,
) {
    // The busy flag is cleared below on success and failure alike, because runCatching turns any
    // thrown error into the failure branch instead of leaving the function early.
    accountBusy.value = true
    runCatching {
        val code = withContext(Dispatchers.IO) { api.telegramLinkCode(activeSession) }
        telegramLinkCode.value = code.code
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        clipboard?.setPrimaryClip(ClipData.newPlainText("NEXORA Telegram link code", code.code))
        message.value = "Код привязки Telegram скопирован."
    }.onFailure {
        message.value = userFacingError(it)
    }
    accountBusy.value = false
}
