/*
 * Builds the connect callback for the UI. The returned lambda captures every argument and forwards
 * them unchanged to requestConnect each time it is invoked. Creating the action does no work by
 * itself; everything happens inside requestConnect when the callback runs.
 */
package site.talnenor.nexora.ui

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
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
 * The state holders, not their current values, are captured, so requestConnect sees the session,
 * policy and device lists as they are at call time, not at creation.
 */
internal fun requestConnectAction(
    context: Context,
    vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    scope: CoroutineScope,
    session: MutableState<AccountSession?>,
    tunnelState: State<TunnelState>,
    snapshot: MutableState<AccountSnapshot?>,
    message: MutableState<String?>,
    tab: MutableState<Tab>,
    selectedDeviceId: MutableState<String?>,
    policyStore: RoutingPolicyStore,
    serverStore: ServerSelectionStore,
    accountBusy: MutableState<Boolean>,
    api: NexoraApiClient,
    policy: MutableState<RoutingPolicy>,
    serverLabels: MutableState<List<String>>,
    devices: MutableState<List<NexoraDevice>>,
    devicesLoaded: MutableState<Boolean>,
): () -> Unit {
    return { requestConnect(context, vpnPermissionLauncher, scope, session, tunnelState, snapshot, message, tab, selectedDeviceId, policyStore, serverStore, accountBusy, api, policy, serverLabels, devices, devicesLoaded) }
}
