/*
 * Wraps requestDiagnostics in a no-argument lambda, so a UI callback can start it with the
 * captured scope, tunnel state and message holder.
 */
package site.talnenor.nexora.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import site.talnenor.nexora.vpn.TunnelState

fun requestDiagnosticsAction(
    scope: CoroutineScope,
    tunnelState: State<TunnelState>,
    message: MutableState<String?>
): () -> Unit = {
    requestDiagnostics(scope, tunnelState, message)
}
