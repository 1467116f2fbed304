/*
 * Bundles the state holders, stores and launcher that requestConnect needs into one object that UI
 * code can take as a plain () -> Unit. The constructor captures the references once, and each
 * invocation forwards them unchanged, by parameter name, to requestConnect. Because state holders
 * are passed rather than their values, requestConnect reads whatever those states hold at call
 * time, not at construction.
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
 * Implementing the function type lets an instance stand in anywhere a no-argument lambda is
 * expected. Several fields share a type, such as the MutableState<String?> message and selected
 * device id, so they must not be swapped.
 */
internal class RequestConnectCallback(
    private val context: Context,
    private val vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val scope: CoroutineScope,
    private val sessionState: MutableState<AccountSession?>,
    private val tunnelState: State<TunnelState>,
    private val snapshotState: MutableState<AccountSnapshot?>,
    private val messageState: MutableState<String?>,
    private val tabState: MutableState<Tab>,
    private val selectedDeviceIdState: MutableState<String?>,
    private val policyStore: RoutingPolicyStore,
    private val serverStore: ServerSelectionStore,
    private val accountBusyState: MutableState<Boolean>,
    private val api: NexoraApiClient,
    private val policyState: MutableState<RoutingPolicy>,
    private val serverLabelsState: MutableState<List<String>>,
    private val devicesState: MutableState<List<NexoraDevice>>,
    private val devicesLoadedState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Named arguments match each field to the parameter of the same name, so reordering either
     * list does not change the call.
     */
    override fun invoke() = requestConnect(
        context = context,
        vpnPermissionLauncher = vpnPermissionLauncher,
        scope = scope,
        sessionState = sessionState,
        tunnelState = tunnelState,
        snapshotState = snapshotState,
        messageState = messageState,
        tabState = tabState,
        selectedDeviceIdState = selectedDeviceIdState,
        policyStore = policyStore,
        serverStore = serverStore,
        accountBusyState = accountBusyState,
        api = api,
        policyState = policyState,
        serverLabelsState = serverLabelsState,
        devicesState = devicesState,
        devicesLoadedState = devicesLoadedState,
    )
}
