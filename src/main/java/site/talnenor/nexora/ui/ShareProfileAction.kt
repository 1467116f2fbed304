/*
 * Fetches a device's profile URL off the main thread and passes it to the share flow, then reports
 * the outcome as a user message.
 */
package site.talnenor.nexora.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import site.talnenor.nexora.account.AccountSession
import site.talnenor.nexora.account.NexoraApiClient
import site.talnenor.nexora.account.NexoraDevice
import site.talnenor.nexora.account.userFacingError

internal suspend fun shareProfileAction(
    context: Context,
    device: NexoraDevice,
    api: NexoraApiClient,
    activeSession: AccountSession,
    message: MutableState<String?>
) {
    try {
        val payload = withContext(Dispatchers.IO) { profileUrl(device, api, activeSession) }
        // A false result from shareProfile means no app could take the share. Errors from
        // profileUrl go to the catch below.
        if (shareProfile(context, payload)) message.value = "Выберите, куда отправить профиль."
        else message.value = "На этом устройстве нет приложения для отправки профиля."
    } catch (throwable: Throwable) {
        message.value = userFacingError(throwable)
    }
}
