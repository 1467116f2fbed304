/*
 * Builds the callback the UI invokes when the user changes routing overrides. The returned lambda
 * captures the stores, API client, coroutine scope and Compose state passed in, then hands all of
 * them, together with the new overrides, to applyUserRoutingOverrides. Calling this function does
 * no work by itself; the work happens each time the lambda runs.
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
 * The state holders are captured as references, not their current values. Each call of the lambda
 * therefore works with whatever those holders contain at that moment, not with the values they
 * held when the lambda was created.
 */
internal fun userRoutingOverridesHandler(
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
    devicesLoaded: MutableState<Boolean>,
): (UserRoutingOverrides) -> Unit = { overrides ->
    applyUserRoutingOverrides(userRoutingStore, scope, userRoutingOverrides, message, tunnelState, context, session, policyStore, serverStore, accountBusy, selectedDeviceId, api, policy, serverLabels, snapshot, devices, devicesLoaded, overrides)
}
