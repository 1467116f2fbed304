/*
 * Provides map location state for a scope and its labels from the repository returned by
 * MapLocationRepository.get for the application context. One effect selects the scope whenever the
 * key changes. Another holds a lease from acquire only while the lifecycle is at least STARTED.
 * The collected tracking state triggers recomposition and is handed to forLabels.
 */
package site.talnenor.nexora.location

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import site.talnenor.nexora.vpn.TunnelState

@Composable
fun rememberMapLocationState(
    scopeKey: String,
    labels: List<String>,
    tunnelState: TunnelState,
): MapLocationState {
    val context = LocalContext.current.applicationContext
    val repository = remember(context) { MapLocationRepository.get(context) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val trackingState by repository.state.collectAsState()

    // Keyed on scopeKey, so a new key reselects; a blank key skips selection but is still passed
    // to forLabels.
    DisposableEffect(repository, scopeKey) {
        if (scopeKey.isNotBlank()) {
            repository.selectScope(scopeKey)
        }
        onDispose {}
    }

    DisposableEffect(repository, lifecycleOwner) {
        // Holds the repository lease only while the lifecycle is at least STARTED.
        var release: (() -> Unit)? = null
        fun synchronizeRelease() {
            val visible = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            // The null check stops a second acquire when further events, such as ON_RESUME after
            // ON_START, arrive while still visible.
            if (visible && release == null) {
                release = repository.acquire()
            } else if (!visible) {
                release?.invoke()
                release = null
            }
        }
        val observer = LifecycleEventObserver { _, _ -> synchronizeRelease() }
        lifecycleOwner.lifecycle.addObserver(observer)
        synchronizeRelease()
        // Releasing on dispose keeps the lease from outliving the composition even if no ON_STOP
        // arrives first.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            release?.invoke()
        }
    }

    return repository.forLabels(scopeKey, labels, trackingState)
}
