/*
 * Wraps everything applyServerSelection needs into a (ServerSelection) -> Unit, so a picker can
 * pass just the chosen selection. The sixteen captured references stay fixed for the life of the
 * instance, and only the selection argument varies per call.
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
import site.talnenor.nexora.vpn.ServerSelection
import site.talnenor.nexora.vpn.ServerSelectionStore
import site.talnenor.nexora.vpn.TunnelState

/**
 * Holds state holders rather than their values, so applyServerSelection sees the current state on
 * each invocation. accountBusyState and devicesLoadedState are both MutableState<Boolean>, and
 * selectedDeviceIdState and messageState are both MutableState<String?>, so naming the arguments
 * keeps them apart.
 */
internal class ServerSelectionCallback(
    private val serverStore: ServerSelectionStore,
    private val scope: CoroutineScope,
    private val serverSelectionState: MutableState<ServerSelection>,
    private val tunnelState: State<TunnelState>,
    private val context: Context,
    private val sessionState: MutableState<AccountSession?>,
    private val policyStore: RoutingPolicyStore,
    private val accountBusyState: MutableState<Boolean>,
    private val selectedDeviceIdState: MutableState<String?>,
    private val messageState: MutableState<String?>,
    private val api: NexoraApiClient,
    private val policyState: MutableState<RoutingPolicy>,
    private val serverLabelsState: MutableState<List<String>>,
    private val snapshotState: MutableState<AccountSnapshot?>,
    private val devicesState: MutableState<List<NexoraDevice>>,
    private val devicesLoadedState: MutableState<Boolean>,
) : (ServerSelection) -> Unit {
    /**
     * The incoming selection is passed last as selection. Every other argument is the field of the
     * same name, forwarded unchanged.
     */
    override fun invoke(selection: ServerSelection) = applyServerSelection(
        serverStore = serverStore,
        scope = scope,
        serverSelectionState = serverSelectionState,
        tunnelState = tunnelState,
        context = context,
        sessionState = sessionState,
        policyStore = policyStore,
        accountBusyState = accountBusyState,
        selectedDeviceIdState = selectedDeviceIdState,
        messageState = messageState,
        api = api,
        policyState = policyState,
        serverLabelsState = serverLabelsState,
        snapshotState = snapshotState,
        devicesState = devicesState,
        devicesLoadedState = devicesLoadedState,
        selection = selection,
    )
}
