/*
 * Binds a scope, the tunnel state and a message state into a () -> Unit that calls
 * requestDiagnostics with them.
 */
package site.talnenor.nexora.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import site.talnenor.nexora.vpn.TunnelState

internal class RequestDiagnosticsCallback(
    private val scope: CoroutineScope,
    private val tunnelState: State<TunnelState>,
    private val message: MutableState<String?>,
) : () -> Unit {
    /**
     * Each call forwards the same three holders by name.
     */
    override fun invoke() = requestDiagnostics(
        scope = scope,
        tunnelState = tunnelState,
        message = message,
    )
}
