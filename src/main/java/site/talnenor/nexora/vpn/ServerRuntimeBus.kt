/*
 * Shares the latest server runtime snapshot app-wide through a single StateFlow; publish replaces
 * it whole, and clear restores the default AUTO, empty snapshot.
 */
package site.talnenor.nexora.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ServerRuntimeBus {
    private val mutableState = MutableStateFlow(ServerRuntimeSnapshot())
    val state: StateFlow<ServerRuntimeSnapshot> = mutableState.asStateFlow()

    fun publish(value: ServerRuntimeSnapshot) {
        mutableState.value = value
    }

    fun clear() {
        mutableState.value = ServerRuntimeSnapshot()
    }
}
