/*
 * Downloads and verifies the update APK through the updater, copying each progress report into a
 * Compose state.
 */
package site.talnenor.nexora.ui

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import site.talnenor.nexora.update.NexoraUpdateInfo
import site.talnenor.nexora.update.NexoraUpdater
import site.talnenor.nexora.update.UpdateDownloadProgress

/**
 * Each progress write is launched in scope, so it runs asynchronously and may arrive after the
 * File is returned.
 */
internal suspend fun downloadUpdateApk(
    updater: NexoraUpdater,
    info: NexoraUpdateInfo,
    scope: CoroutineScope,
    updateProgress: MutableState<UpdateDownloadProgress?>,
): File = updater.downloadAndVerify(info) { progress ->
    scope.launch { updateProgress.value = progress }
}
