/*
 * Forwards all fourteen arguments, unchanged and in the same order, to startTunnel.
 */
package site.talnenor.nexora.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import site.talnenor.nexora.account.AccountSession
import site.talnenor.nexora.account.AccountSnapshot
import site.talnenor.nexora.account.NexoraApiClient
import site.talnenor.nexora.account.NexoraDevice
import site.talnenor.nexora.routing.RoutingPolicy
import site.talnenor.nexora.routing.RoutingPolicyStore
import site.talnenor.nexora.vpn.ServerSelectionStore

/**
 * The Compose states are passed as references, so startTunnel can update flags, messages, policy
 * and device lists that the caller's UI reads.
 */
internal suspend fun startTunnelAfterPermission(
    context: Context,
    policyStore: RoutingPolicyStore,
    serverStore: ServerSelectionStore,
    scope: CoroutineScope,
    accountBusy: MutableState<Boolean>,
    selectedDeviceId: MutableState<String?>,
    message: MutableState<String?>,
    api: NexoraApiClient,
    policy: MutableState<RoutingPolicy>,
    serverLabels: MutableState<List<String>>,
    snapshot: MutableState<AccountSnapshot?>,
    devices: MutableState<List<NexoraDevice>>,
    devicesLoaded: MutableState<Boolean>,
    session: AccountSession,
) {
    // The call is positional, so the order must match startTunnel's parameters; swapping
    // same-typed states such as accountBusy and devicesLoaded, or selectedDeviceId and message,
    // would still compile but mix up the UI state.
    startTunnel(
        context,
        policyStore,
        serverStore,
        scope,
        accountBusy,
        selectedDeviceId,
        message,
        api,
        policy,
        serverLabels,
        snapshot,
        devices,
        devicesLoaded,
        session,
    )
}
