/*
 * Holds the tunnel state and the latest error message as read-only StateFlows. update clears the
 * message for any state except ERROR. recovering and fail store a message of at most 320
 * characters before changing the state, so collectors of state already see the matching message.
 */
package site.talnenor.nexora.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object VpnStateBus {
    private val mutableState = MutableStateFlow(TunnelState.DISCONNECTED)
    val state: StateFlow<TunnelState> = mutableState.asStateFlow()
    private val mutableError = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = mutableError.asStateFlow()

    fun update(value: TunnelState) {
        mutableState.value = value
        if (value != TunnelState.ERROR) mutableError.value = null
    }

    fun recovering(message: String) {
        mutableError.value = message.take(320)
        mutableState.value = TunnelState.CONNECTING
    }

    fun fail(message: String) {
        mutableError.value = message.take(320)
        mutableState.value = TunnelState.ERROR
    }
}
