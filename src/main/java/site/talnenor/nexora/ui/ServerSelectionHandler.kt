/*
 * Adapts server selection into a plain callback. The class implements (ServerSelection) -> Unit,
 * so an instance can be passed wherever the UI expects such a lambda. It keeps only references to
 * the stores, the coroutine scope, the context and the Compose state holders. Each call hands all
 * of them, plus the chosen selection, to applyServerSelection.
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

internal class ServerSelectionHandler(
    private val serverStore: ServerSelectionStore,
    private val scope: CoroutineScope,
    private val serverSelection: MutableState<ServerSelection>,
    private val tunnelState: State<TunnelState>,
    private val context: Context,
    private val session: MutableState<AccountSession?>,
    private val policyStore: RoutingPolicyStore,
    private val accountBusy: MutableState<Boolean>,
    private val selectedDeviceId: MutableState<String?>,
    private val message: MutableState<String?>,
    private val api: NexoraApiClient,
    private val policy: MutableState<RoutingPolicy>,
    private val serverLabels: MutableState<List<String>>,
    private val snapshot: MutableState<AccountSnapshot?>,
    private val devices: MutableState<List<NexoraDevice>>,
    private val devicesLoaded: MutableState<Boolean>,
) : (ServerSelection) -> Unit {
        override fun invoke(selection: ServerSelection) {

            // The holders themselves are passed rather than their values, so applyServerSelection
            // sees whatever state is current when it reads them. Anything it writes through them
            // shows up in the UI that owns those holders.
            applyServerSelection(
                serverStore,
                scope,
                serverSelection,
                tunnelState,
                context,
                session,
                policyStore,
                accountBusy,
                selectedDeviceId,
                message,
                api,
                policy,
                serverLabels,
                snapshot,
                devices,
                devicesLoaded,
                selection,
            )
        }
    }
