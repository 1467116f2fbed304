/*
 * Gives the resume path a suspend entry point that calls refreshRoutingPolicy, forwarding every
 * store, state holder, scope, context and API client by name. Its one decision of its own is the
 * status flag, which is fixed rather than taken from the caller.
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
import site.talnenor.nexora.vpn.ServerSelectionStore
import site.talnenor.nexora.vpn.TunnelState

/**
 * Here the session is a nullable MutableState, unlike the plain session in refreshAccountSnapshot,
 * so the holder may contain null when this runs. Because this is a suspend function it must be
 * called from a coroutine, and it finishes when refreshRoutingPolicy finishes.
 */
suspend fun refreshRoutingPolicyOnResume(
    policyStore: RoutingPolicyStore,
    context: Context,
    policy: MutableState<RoutingPolicy>,
    policyStatus: MutableState<String>,
    tunnelState: State<TunnelState>,
    session: MutableState<AccountSession?>,
    serverStore: ServerSelectionStore,
    scope: CoroutineScope,
    accountBusy: MutableState<Boolean>,
    selectedDeviceId: MutableState<String?>,
    message: MutableState<String?>,
    api: NexoraApiClient,
    serverLabels: MutableState<List<String>>,
    snapshot: MutableState<AccountSnapshot?>,
    devices: MutableState<List<NexoraDevice>>,
    devicesLoaded: MutableState<Boolean>
) {
    // showStatus is set to true in the code and is the only argument not taken from the
    // parameters, so changing it changes every call made through this function.
    refreshRoutingPolicy(
        policyStore = policyStore,
        context = context,
        policy = policy,
        policyStatus = policyStatus,
        tunnelState = tunnelState,
        session = session,
        serverStore = serverStore,
        scope = scope,
        accountBusy = accountBusy,
        selectedDeviceId = selectedDeviceId,
        message = message,
        api = api,
        serverLabels = serverLabels,
        snapshot = snapshot,
        devices = devices,
        devicesLoaded = devicesLoaded,
        showStatus = true
    )
}
