/*
 * Creates a device on the account under the user's trimmed display name, or a generated name when
 * that is blank.
 */
package site.talnenor.nexora.ui

import android.os.Build

import site.talnenor.nexora.account.AccountSession
import site.talnenor.nexora.account.NexoraApiClient
import site.talnenor.nexora.account.NexoraDevice

internal suspend fun createNamedDevice(
    api: NexoraApiClient,
    activeSession: AccountSession,
    currentDeviceType: String,
    displayName: String,
    hwid: String
): NexoraDevice {
    // A blank or whitespace-only name becomes a fixed prefix plus at most the first 60 characters
    // of Build.MODEL.
    val normalized = displayName.trim().ifBlank { "NEXORA · ${Build.MODEL.take(60)}" }
    return api.createDevice(activeSession, currentDeviceType, normalized, hwid)
}
