/*
 * Wraps requestManualUpdate in a no-argument callback that forwards the captured scope and states
 * on each call, so creating it starts no update.
 */
package site.talnenor.nexora.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import site.talnenor.nexora.update.NexoraUpdater
import site.talnenor.nexora.update.UpdateDownloadProgress

internal fun requestManualUpdateAction(
    scope: CoroutineScope,
    updateBusy: MutableState<Boolean>,
    updater: NexoraUpdater,
    updateProgress: MutableState<UpdateDownloadProgress?>,
    updateStatus: MutableState<String?>,
): () -> Unit {
    return { requestManualUpdate(scope, updateBusy, updater, updateProgress, updateStatus) }
}
