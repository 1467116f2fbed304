/*
 * Process-wide holder of the latest download progress. publish replaces the value, reset starts
 * again at zero downloaded bytes, and collectors of state see each change.
 */
package site.talnenor.nexora.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NexoraUpdateProgressBus {
    private val mutableState = MutableStateFlow(UpdateDownloadProgress())
    val state: StateFlow<UpdateDownloadProgress> = mutableState.asStateFlow()

    fun publish(value: UpdateDownloadProgress) {
        // StateFlow skips a value equal to the current one, so publishing identical progress twice
        // notifies collectors only once.
        mutableState.value = value
    }

    fun reset(totalBytes: Long = 0) {
        mutableState.value = UpdateDownloadProgress(totalBytes = totalBytes)
    }
}
