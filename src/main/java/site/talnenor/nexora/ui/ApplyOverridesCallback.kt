/*
 * Builds a callback for applying routing overrides. The returned lambda takes a
 * UserRoutingOverrides value and passes it to applyUserRoutingOverrides, together with every
 * store, state holder, scope, context and API client given here. These arguments are captured
 * once, when the lambda is built, and each call reuses them, so a single lambda can be handed to a
 * screen and invoked many times.
 */
package site.talnenor.nexora.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import site.talnenor.nexora.account.AccountSession
import site.talnenor.nexora.account.AccountSnapshot
import site.talnenor.nexora.account.NexoraApiClient
import site.talnenor.nexora.account.NexoraDevice
import site.talnenor.nexora.routing.RoutingPolicy
import site.talnenor.nexora.routing.RoutingPolicyStore
import site.talnenor.nexora.routing.UserRoutingOverrides
import site.talnenor.nexora.routing.UserRoutingOverridesStore
import site.talnenor.nexora.vpn.ServerSelectionStore
import site.talnenor.nexora.vpn.TunnelState

/**
 * The lambda is not a suspend function, so applyUserRoutingOverrides runs synchronously on the
 * caller's thread. The captured values are MutableState holders rather than their contents, so
 * each call sees the state as it is at that moment.
 */
internal fun applyOverridesCallback(
    userRoutingStore: UserRoutingOverridesStore,
    scope: CoroutineScope,
    userRoutingOverrides: MutableState<UserRoutingOverrides>,
    message: MutableState<String?>,
    tunnelState: State<TunnelState>,
    context: Context,
    session: MutableState<AccountSession?>,
    policyStore: RoutingPolicyStore,
    serverStore: ServerSelectionStore,
    accountBusy: MutableState<Boolean>,
    selectedDeviceId: MutableState<String?>,
    api: NexoraApiClient,
    policy: MutableState<RoutingPolicy>,
    serverLabels: MutableState<List<String>>,
    snapshot: MutableState<AccountSnapshot?>,
    devices: MutableState<List<NexoraDevice>>,
    devicesLoaded: MutableState<Boolean>
): (UserRoutingOverrides) -> Unit = { overrides ->
    applyUserRoutingOverrides(
        userRoutingStore = userRoutingStore,
        scope = scope,
        userRoutingOverrides = userRoutingOverrides,
        message = message,
        tunnelState = tunnelState,
        context = context,
        session = session,
        policyStore = policyStore,
        serverStore = serverStore,
        accountBusy = accountBusy,
        selectedDeviceId = selectedDeviceId,
        api = api,
        policy = policy,
        serverLabels = serverLabels,
        snapshot = snapshot,
        devices = devices,
        devicesLoaded = devicesLoaded,
        overrides = overrides
    )
}
