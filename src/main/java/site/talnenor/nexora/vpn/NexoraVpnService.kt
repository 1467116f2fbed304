/*
 * Runs the VPN as a foreground service. Start intents set a persisted desired-connected flag, and
 * a single coroutine connect loop then obtains a subscription, probes its nodes, picks one,
 * establishes the TUN interface and starts XrayRuntime with a config bound to that TUN descriptor.
 * After a connect, a periodic health monitor and a debounced underlying-network callback both go
 * through scheduleReconnect and launchConnect, which always cancel the previous loop first. The
 * jobs share coreRunning, tunInterface, currentNodes, activeNodeIndex and excludedAutoIndex.
 * Failures stop only the core and keep the TUN open, so app traffic stays captured by the tunnel
 * while the loop retries with backoff.
 */
package site.talnenor.nexora.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import libXray.DialerController

import site.talnenor.nexora.R
import site.talnenor.nexora.account.ApiError
import site.talnenor.nexora.account.DeviceBindingStore
import site.talnenor.nexora.account.NexoraApiClient
import site.talnenor.nexora.account.SecureSessionStore
import site.talnenor.nexora.account.SecureSubscriptionStore
import site.talnenor.nexora.account.SubscriptionResolver
import site.talnenor.nexora.routing.AppBypassPolicy
import site.talnenor.nexora.routing.RoutingPolicyStore
import site.talnenor.nexora.routing.UserRoutingOverridesStore

/**
 * Implements DialerController so the core can hand socket descriptors back through protectFd.
 */
class NexoraVpnService : VpnService(), DialerController {
    /**
     * SupervisorJob keeps one failed launch from cancelling the sibling jobs. IO suits the
     * blocking socket probes and core calls. The scope is cancelled only in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards register and unregister so each happens at most once per registration.
     */
    private var networkCallbackRegistered = false
    /**
     * Holds the one live connect loop. launchConnect cancels it before replacing it.
     */
    private var connectJob: Job? = null

    /**
     * Stays open across core restarts. Only stopTunnelBlocking closes it, or connectOnce after a
     * new interface is established.
     */
    private var tunInterface: ParcelFileDescriptor? = null
    /**
     * Lets connectLoop's auth-failure path call stopSelf, because the loop has no startId of its
     * own.
     */
    private var lastStartId = 0
    internal lateinit var connectionStore: VpnConnectionStore
    private lateinit var connectivityManager: ConnectivityManager
    /**
     * Null means no usable non-VPN network. scheduleUnderlyingNetworkEvaluation compares it with
     * the fresh value.
     */
    private var lastUnderlyingFingerprint: String? = null
    private var reconnectJob: Job? = null
    private var healthJob: Job? = null
    private var networkEvaluationJob: Job? = null

    /**
     * Volatile because it is read from the main thread, the network callback and IO coroutines.
     */
    @Volatile
    private var coreRunning: Boolean = false

    /**
     * Reused by later connects when no hint is given. The background refresh in connectOnce
     * replaces it.
     */
    @Volatile
    internal var lastSubscriptionText: String? = null

    /**
     * Nodes from the last connect. The health monitor re-probes this list.
     */
    private var currentNodes: List<SubscriptionNode> = emptyList()
    @Volatile private var activeNodeIndex: Int? = null
    /**
     * The AUTO node that the health monitor gave up on, so the next AUTO pick skips it. It is
     * cleared on user connect, disconnect, network change and a successful start.
     */
    @Volatile private var excludedAutoIndex: Int? = null

    /**
     * All four events feed the same debounced evaluation. A burst of callbacks therefore ends in
     * one fingerprint comparison.
     */
    private val underlyingNetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            scheduleUnderlyingNetworkEvaluation("Сеть появилась")
        }

        override fun onLost(network: Network) {
            scheduleUnderlyingNetworkEvaluation("Сеть изменилась")
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            scheduleUnderlyingNetworkEvaluation("Параметры сети изменились")
        }

        override fun onLinkPropertiesChanged(
            network: Network,
            linkProperties: LinkProperties,
        ) {
            scheduleUnderlyingNetworkEvaluation("Маршрут или DNS сети изменился")
        }
    }

    /**
     * connectivityManager must be assigned before the fingerprint and registration calls. Seeding
     * the fingerprint makes the first callback compare against the startup network rather than
     * null.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        connectivityManager = getSystemService(ConnectivityManager::class.java)
        connectionStore = VpnConnectionStore(this)
        lastUnderlyingFingerprint = currentUnderlyingFingerprint()
        registerUnderlyingNetworkCallback()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        lastStartId = startId

        // ACTION_CONNECT republishes state if the core already runs and does not start a second
        // loop if one is active. Only otherwise does it start a fresh connect.
        when (intent?.action) {
            ACTION_CONNECT -> {
                connectionStore.setDesiredConnected(true)
                if (coreRunning) {
                    VpnStateBus.update(TunnelState.CONNECTED)
                    promote("Подключено${ServerRuntimeBus.state.value.activeLabel?.let { " · $it" }.orEmpty()}")
                } else if (connectJob?.isActive == true) {
                    VpnStateBus.update(TunnelState.CONNECTING)
                    promote("Подключение…")
                } else {
                    // A user-initiated connect gives every node a chance again in AUTO mode.
                    excludedAutoIndex = null
                    promote("Подключение…")
                    VpnStateBus.update(TunnelState.CONNECTING)
                    // TunnelRequestStore.take() may return null or blank. connectLoop then falls
                    // back to lastSubscriptionText or recovery.
                    launchConnect(TunnelRequestStore.take(), "Подключение")
                }
            }

            ACTION_DISCONNECT -> {
                // The flag is cleared first so every loop that rechecks desiredConnected exits.
                // Teardown then runs off the main thread, once the cancelled attempt has ended,
                // before stopSelf with this startId.
                connectionStore.setDesiredConnected(false)
                excludedAutoIndex = null
                val cancelledConnect = connectJob
                connectJob?.cancel()
                reconnectJob?.cancel()
                healthJob?.cancel()
                VpnStateBus.update(TunnelState.DISCONNECTED)
                serviceScope.launch {
                    cancelledConnect?.join()
                    // A connect that came in while waiting owns the tunnel now.
                    if (connectionStore.desiredConnected()) return@launch
                    stopTunnel(clearRuntime = true, updateState = true)
                    stopSelf(startId)
                }
            }

            else -> {
                // This branch covers a sticky restart with a null intent, or an unknown action.
                if (!connectionStore.desiredConnected()) {
                    stopSelf(startId)
                } else if (coreRunning) {
                    VpnStateBus.update(TunnelState.CONNECTED)
                    promote("Подключено${ServerRuntimeBus.state.value.activeLabel?.let { " · $it" }.orEmpty()}")
                } else if (connectJob?.isActive != true) {
                    promote("Восстановление подключения…")
                    VpnStateBus.update(TunnelState.CONNECTING)
                    launchConnect(null, "Восстановление после перезапуска сервиса")
                }
            }
        }

        // Sticky only while a connection is wanted, so the system's restart re-enters the else
        // branch above.
        return if (connectionStore.desiredConnected()) START_STICKY else START_NOT_STICKY
    }

    /**
     * Called when the VPN permission is withdrawn. Clearing the flag stops every retry path before
     * the teardown runs.
     */
    override fun onRevoke() {
        connectionStore.setDesiredConnected(false)
        connectJob?.cancel()
        reconnectJob?.cancel()
        healthJob?.cancel()
        serviceScope.launch {
            stopTunnel(clearRuntime = true, updateState = true)
            stopSelf()
        }
        super.onRevoke()
    }

    /**
     * The callback is removed first so no new evaluation is scheduled. Teardown runs synchronously
     * before the scope is cancelled, and it leaves runtime data and published state untouched.
     */
    override fun onDestroy() {
        unregisterUnderlyingNetworkCallback()
        connectJob?.cancel()
        reconnectJob?.cancel()
        healthJob?.cancel()
        networkEvaluationJob?.cancel()
        // Wrapped so a teardown error cannot skip the scope cancel and super.onDestroy.
        runCatching { stopTunnelBlocking(clearRuntime = false, updateState = false) }
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * VpnService.protect sends the core's own sockets outside the tunnel. Without it, the core's
     * outbound connections would loop back into the TUN.
     */
    override fun protectFd(fd: Long): Boolean = protect(fd.toInt())

    internal fun launchConnect(subscriptionHint: String?, reason: String) {
        // Cancelling both jobs keeps at most one connect loop alive. It also stops a pending
        // reconnect from starting another.
        reconnectJob?.cancel()
        connectJob?.cancel()
        connectJob =
            serviceScope.launch {
                connectLoop(subscriptionHint, reason)
            }
    }

    /**
     * Retries until connectOnce succeeds or the flag is cleared. Backoff waits are 2000, 4000,
     * 8000 and 16000 ms, then capped at 30000 ms, because 32000 is coerced down. A 401 or 403 from
     * the API ends the loop for good.
     */
    private suspend fun connectLoop(
        subscriptionHint: String?,
        reason: String,
    ) {
        // An explicit non-blank hint wins over the previously used subscription text.
        var nextSubscriptionText = subscriptionHint?.takeIf { it.isNotBlank() } ?: lastSubscriptionText
        var shouldRefreshRemoteSubscription = false
        var delayMs = INITIAL_RECONNECT_BACKOFF_MS
        while (connectionStore.desiredConnected()) {
            try {
                // The `also` is attached to recoverSubscription, so the forced-refresh flag is
                // reset only after a recovery call returns.
                val subscriptionText = nextSubscriptionText?.takeIf { it.isNotBlank() } ?: recoverSubscription(shouldRefreshRemoteSubscription)
                    .also { shouldRefreshRemoteSubscription = false }
                connectOnce(subscriptionText, reason)
                return
            } catch (error: CancellationException) {
                // A disconnect or a newer loop cancelled this one: that is no failure to recover.
                throw error
            } catch (error: Throwable) {
                // An expired session cannot succeed on retry. The desired flag is turned off and
                // the service stops. Runtime data is kept, and the failure message replaces the
                // disconnected state.
                if (error is ApiError && error.statusCode in listOf(401, 403)) {
                    connectionStore.setDesiredConnected(false)
                    stopTunnelBlocking(clearRuntime = false, updateState = false)
                    VpnStateBus.fail("Сессия аккаунта истекла. Откройте NEXORA и войдите снова.")
                    promote("Требуется вход в аккаунт")
                    stopSelf(lastStartId)
                    return
                }

                val failure = vpnUserFacingError(error)
                // Only the core stops here. The returned flag says whether the TUN is still held,
                // which selects the notification text.
                val offlineProtectionActive = stopCoreKeepingTun()
                // After any failure the next attempt ignores cached text and fetches the
                // subscription from the server.
                nextSubscriptionText = null
                shouldRefreshRemoteSubscription = true
                VpnStateBus.recovering(failure)
                promote(
                    if (offlineProtectionActive) {
                        "Переподключение… · защита от утечки включена"
                    } else {
                        "Переподключение…"
                    },
                )
                delay(delayMs)
                // The flag is rechecked after the wait, so a disconnect during the backoff ends
                // the loop without another attempt.
                if (!connectionStore.desiredConnected()) return
                VpnStateBus.update(TunnelState.CONNECTING)
                delayMs =
                    (delayMs * 2).coerceAtMost(MAX_RECONNECT_BACKOFF_MS)
            }
        }
    }

    /**
     * Lowercases the flattened message and matches it against the listed prefixes. Matches pass
     * through, capped at 220 characters, and everything else becomes a generic retry text. For
     * example, the missing-device message thrown by recoverSubscription starts with "не выбрано
     * устройство nexora", so it is shown as is.
     */
    private fun vpnUserFacingError(error: Throwable): String {
        val message = error.message.orEmpty().replace("\n", " ").trim()
        val normalized = message.lowercase()
        val safePrefixes =
            listOf(
                "auto: сейчас не отвечает ни один сервер nexora",
                "нет сохранённой сессии nexora",
                "не выбрано устройство nexora",
                "выбранное устройство",
                "привязка устройства не подтверждена",
                "профиль android",
            )

        return if (safePrefixes.any { normalized.startsWith(it) }) {
            message.take(220)
        } else {
            "Соединение временно недоступно. NEXORA повторит попытку автоматически."
        }
    }

    /**
     * A saved session and a device binding are both required. Their exceptions carry texts that
     * vpnUserFacingError lets through. The stored subscription is used unless a refresh is forced
     * or it is missing or blank; otherwise SubscriptionResolver.prepare fetches one.
     */
    private suspend fun recoverSubscription(forceRemoteRefresh: Boolean = false): String {
        val session = SecureSessionStore(this).load()
            ?: throw IllegalStateException("Нет сохранённой сессии NEXORA. Откройте приложение и войдите снова.")
        val binding = DeviceBindingStore(this).load(session.email)
            ?: throw IllegalStateException("Не выбрано устройство NEXORA. Откройте приложение и выберите устройство.")
        if (!forceRemoteRefresh) {
            SecureSubscriptionStore(this).load(session.email, binding)
                ?.subscriptionText
                ?.takeIf(String::isNotBlank)
                ?.let { return it }
        }

        return SubscriptionResolver.prepare(
            context = this,
            api = NexoraApiClient(),
            session = session,
            selectedDeviceId = binding,
        )
    }

    /**
     * Order matters. The old core stops, nodes are probed and one is chosen, and the new TUN is
     * established before the old one closes. The config is then built with the new descriptor, and
     * the core starts. Any exception propagates to connectLoop, which retries unless cancelled.
     */
    private suspend fun connectOnce(subscriptionText: String, reason: String) {
        stopCoreKeepingTun()
        lastSubscriptionText = subscriptionText

        val policyStore = RoutingPolicyStore(this)
        val routingPolicy = policyStore.load()
        val routingOverrides = UserRoutingOverridesStore(this).load()
        val selectionStore = ServerSelectionStore(this)
        val selection = selectionStore.load()
        val nodes = SubscriptionNodeCatalog.extract(subscriptionText)
        val health = probeNodes(nodes)
        val activeIndex = resolveNodeIndex(selection, nodes, health)
        // The config is always pinned to the resolved index as MANUAL, even in AUTO mode. The
        // snapshot below keeps the user's real mode.
        val activeSelection = ServerSelection(ServerMode.MANUAL, activeIndex)

        currentNodes = nodes
        activeNodeIndex = activeIndex

        // The fallback label is one-based, so index 0 becomes "Сервер 1".
        val activeLabel = nodes.firstOrNull { it.index == activeIndex }?.label ?: "Сервер ${activeIndex + 1}"
        ServerRuntimeBus.publish(
            ServerRuntimeSnapshot(
                mode = selection.mode,
                activeIndex = activeIndex,
                activeLabel = activeLabel,
                nodes = health,
                lastSwitchReason = reason,
            )
        )

        // Default routes for IPv4 and IPv6 send all traffic into the TUN. The two DNS servers are
        // what apps inside the tunnel see.
        val builder =
            Builder()
                .setSession("NEXORA")
                .setMtu(XrayConfigAssembler.TUN_MTU)
                .addAddress("10.66.0.2", 32)
                .addAddress("fd00:66::2", 128)
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)
                .addDnsServer(APP_DNS_PRIMARY)
                .addDnsServer(APP_DNS_SECONDARY)

        // The lambda parameter shadows the service's packageName, which is passed to
        // effectivePackages before the loop. Disallowed apps keep using the physical network.
        AppBypassPolicy.effectivePackages(routingPolicy.bypassPackages, routingOverrides.bypassPackages, packageName).forEach { packageName ->
            try {
                builder.addDisallowedApplication(packageName)
            } catch (_: PackageManager.NameNotFoundException) {
                // Skip packages that are not installed on this device.
            }
        }

        // establish returns null when the VPN is not prepared or the permission was withdrawn.
        // That counts as a failed attempt.
        val nextTun =
            builder.establish()
                ?: throw IllegalStateException("Android did not establish the VPN interface")
        val previousTun = tunInterface
        tunInterface = nextTun
        // The old interface closes only after the new one is stored. The identity check keeps the
        // new descriptor from being closed if the same object comes back.
        previousTun?.takeIf { it != nextTun }?.runCatching { close() }

        val assets = GeoAssets.install(this)
        val geoDir = assets.directory
        // A cancel that came after the probes stops the attempt here, before the core starts.
        currentCoroutineContext().ensureActive()
        // The controller and the core DNS must be set before start, because start uses them.
        XrayRuntime.registerController(this)
        XrayRuntime.setDns(this, "$CORE_DNS_SERVER:53")
        val convertedConfig = XrayRuntime.convertSubscription(subscriptionText)
        val runtimeConfig =
            XrayConfigAssembler.assemble(
                convertedSubscription = convertedConfig,
                policy = routingPolicy,
                tunFd = nextTun.fd,
                assetDir = geoDir,
                serverRoutingProfile = assets.routingProfile,
                serverSelection = activeSelection,
                userRoutingOverrides = routingOverrides,
            )
        XrayRuntime.start(runtimeConfig)
        // Set only after start returns. If start throws, coreRunning stays false, and the health
        // monitor and state are never started.
        coreRunning = true
        excludedAutoIndex = null

        VpnStateBus.update(TunnelState.CONNECTED)
        // For example, AUTO mode with label "A" gives "Подключено · AUTO · A".
        promote("Подключено · ${if (selection.mode == ServerMode.AUTO) "AUTO · $activeLabel" else activeLabel}")
        startHealthMonitor(selection.mode)
        // The policy refresh runs in the background and its failures are ignored. The result
        // applies from the next connect.
        serviceScope.launch {
            runCatching {
                fetchAndStorePolicy(policyStore)
            }
        }
        // Diagnostics run once the tunnel has settled; publishDiagnosticsAfterDelay swallows failures.
        serviceScope.launch { publishDiagnosticsAfterDelay() }
        // Refreshed text is only stored for the next reconnect. The running core keeps its current
        // config.
        serviceScope.launch {
            runCatching {
                recoverSubscription(forceRemoteRefresh = true)
            }.onSuccess {
                lastSubscriptionText = it
            }
        }
    }

    /**
     * With no nodes, the manual index is returned as is, clamped at zero. MANUAL clamps into
     * range, so index 7 with 3 nodes gives 2. AUTO takes the lowest-latency reachable node other
     * than the excluded one, falls back to the excluded one if it is the only reachable node, and
     * throws if none is reachable.
     */
    private fun resolveNodeIndex(
        requestedSelection: ServerSelection,
        nodes: List<SubscriptionNode>,
        health: List<ServerNodeHealth>,
    ): Int {
        if (nodes.isEmpty()) return requestedSelection.manualIndex.coerceAtLeast(0)
        if (requestedSelection.mode == ServerMode.MANUAL) {
            return requestedSelection.manualIndex.coerceIn(0, nodes.lastIndex)
        }

        val reachableNodes = health
            .filter { it.reachable }
            .sortedBy { it.latencyMs }
        val excluded = excludedAutoIndex
        val best = reachableNodes
            .firstOrNull { node -> excluded == null || node.index != excluded }
            ?: reachableNodes.firstOrNull()
        return best?.index
            ?: throw IllegalStateException("AUTO: сейчас не отвечает ни один сервер NEXORA.")
    }

    /**
     * Nodes are probed concurrently, each with a TCP connect of up to 1500 ms, and results keep
     * node order. Latency is measured for failures too, but AUTO only ranks reachable nodes.
     */
    private suspend fun probeNodesUnprotected(nodes: List<SubscriptionNode>): List<ServerNodeHealth> =
        coroutineScope {
            val network = findUnderlyingNetwork()
            nodes.map { node ->
                async {
                    val startedAt = SystemClock.elapsedRealtime()
                    // Probe over the physical network so the check does not go through the tunnel.
                    val reachable =
                        runCatching {
                            (network?.socketFactory?.createSocket() ?: Socket()).use { socket ->
                                socket.connect(InetSocketAddress(node.host, node.port), NODE_PROBE_TIMEOUT_MS)
                            }
                        }.isSuccess
                    ServerNodeHealth(
                        index = node.index,
                        label = node.label,
                        reachable = reachable,
                        latencyMs = SystemClock.elapsedRealtime() - startedAt,
                    )
                }
            }.awaitAll()
        }

    /**
     * Every 8 s it re-probes and publishes health. A check passes only if the active node is
     * reachable and TrafficDiagnostics.quickProbe returns true. Two failed checks in a row, about
     * 16 s, trigger a reconnect after 500 ms and end the monitor. In AUTO mode the failing node is
     * excluded first.
     */
    private fun startHealthMonitor(mode: ServerMode) {
        healthJob?.cancel()
        healthJob =
            serviceScope.launch {
                var consecutiveFailures = 0
                while (connectionStore.desiredConnected() && coreRunning) {
                    delay(HEALTH_CHECK_INTERVAL_MS)
                    if (!connectionStore.desiredConnected() || !coreRunning) break

                    val health = probeNodes(currentNodes)
                    val snapshot = ServerRuntimeBus.state.value.copy(nodes = health)
                    ServerRuntimeBus.publish(snapshot)

                    // The `== true` turns a missing active index or a missing result into
                    // unreachable.
                    val activeNodeReachable = activeNodeIndex?.let { active ->
                        health.firstOrNull { it.index == active }?.reachable
                    } == true
                    // quickProbe runs only when the node answers. If it throws, the check counts
                    // as failed.
                    val trafficHealthy = activeNodeReachable && runCatching {
                        TrafficDiagnostics.quickProbe()
                    }.getOrElse { false }

                    if (trafficHealthy) {
                        consecutiveFailures = 0
                    } else {
                        consecutiveFailures += 1
                    }

                    if (consecutiveFailures >= HEALTH_FAILURE_THRESHOLD) {
                        if (mode == ServerMode.AUTO) {
                            excludedAutoIndex = activeNodeIndex
                        }
                        scheduleReconnect(
                            if (mode == ServerMode.AUTO) {
                                "AUTO failover после потери активного сервера"
                            } else {
                                "Восстановление выбранного сервера"
                            },
                            500,
                        )
                        break
                    }
                }
            }
    }

    /**
     * Keeps a single pending reconnect, because a newer request replaces the older one. The flag
     * is checked again after the wait. The null hint makes connectLoop reuse lastSubscriptionText.
     */
    private fun scheduleReconnect(reason: String, delayMs: Long = 1200) {
        if (!connectionStore.desiredConnected()) return
        reconnectJob?.cancel()
        reconnectJob =
            serviceScope.launch {
                delay(delayMs)
                if (!connectionStore.desiredConnected()) return@launch
                promote("Переподключение…")
                VpnStateBus.update(TunnelState.CONNECTING)
                launchConnect(null, reason)
            }
    }

    /**
     * Each callback restarts the 1200 ms debounce. The fingerprint is always updated, but a
     * reconnect follows only when a connection is wanted, the network really changed, and either
     * the core runs or a network was known before. When both the old value was null and the core
     * is down, the retry backoff in connectLoop handles recovery.
     */
    private fun scheduleUnderlyingNetworkEvaluation(reason: String) {
        networkEvaluationJob?.cancel()
        networkEvaluationJob =
            serviceScope.launch {
                delay(NETWORK_RECONNECT_DEBOUNCE_MS)
                val nextFingerprint = currentUnderlyingFingerprint()
                val previousFingerprint = lastUnderlyingFingerprint
                lastUnderlyingFingerprint = nextFingerprint
                if (
                    connectionStore.desiredConnected() &&
                    previousFingerprint != nextFingerprint &&
                    (coreRunning || previousFingerprint != null)
                ) {
                    // Node failures may have come from the old network, so the AUTO exclusion is
                    // dropped.
                    excludedAutoIndex = null
                    scheduleReconnect(reason = reason, delayMs = 250)
                }
            }
    }

    /**
     * Combines the network handle, transports, validation, interface name and sorted DNS addresses
     * into one string joined by '|'. Any change in them counts as a network switch. Sorting keeps
     * a reordered DNS list from looking like a change.
     */
    private fun currentUnderlyingFingerprint(): String? {
        val network = findUnderlyingNetwork() ?: return null
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return null
        val linkProperties = connectivityManager.getLinkProperties(network)
        val transport =
            buildList {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("wifi")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("cell")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("ethernet")
            }.joinToString(",")
        val dns = linkProperties?.dnsServers.orEmpty()
            .mapNotNull { it.hostAddress }
            .sorted()
            .joinToString(",")
        val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

        return buildString {
            append(network.networkHandle)
            append('|')
            append(transport)
            append('|')
            append(validated)
            append('|')
            append(linkProperties?.interfaceName.orEmpty())
            append('|')
            append(dns)
        }
    }

    /**
     * Only networks with internet access that are not VPNs qualify, which excludes this service's
     * own tunnel. Validated networks come first, then unmetered ones. The stable sort keeps the
     * allNetworks order on ties.
     */
    internal fun findUnderlyingNetwork(): Network? {
        val candidates =
            connectivityManager.allNetworks.mapNotNull { network ->
                val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return@mapNotNull null
                if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return@mapNotNull null
                if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) return@mapNotNull null
                network to capabilities
            }
        return candidates
            .sortedWith(
                compareByDescending<Pair<Network, NetworkCapabilities>> {
                    it.second.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                }.thenByDescending {
                    it.second.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                },
            )
            .firstOrNull()
            ?.first
    }

    /**
     * The request mirrors the filter in findUnderlyingNetwork. If registration throws, the flag
     * stays false, so a later call may try again.
     */
    private fun registerUnderlyingNetworkCallback() {
        if (networkCallbackRegistered) return
        val request =
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
        runCatching {
            connectivityManager.registerNetworkCallback(request, underlyingNetworkCallback)
            networkCallbackRegistered = true
        }
    }

    /**
     * The flag is reset even if unregistering throws.
     */
    private fun unregisterUnderlyingNetworkCallback() {
        if (!networkCallbackRegistered) return
        runCatching {
            connectivityManager.unregisterNetworkCallback(underlyingNetworkCallback)
        }
        networkCallbackRegistered = false
    }

    private suspend fun stopTunnel(clearRuntime: Boolean, updateState: Boolean) {
        stopTunnelBlocking(clearRuntime, updateState)
    }

    /**
     * The health job is cancelled first so it cannot react to the core being stopped. The core and
     * its DNS are reset and any queued tunnel request is dropped. The return value tells callers
     * whether the TUN is still open.
     */
    private fun stopCoreKeepingTun(): Boolean {
        healthJob?.cancel()
        healthJob = null
        if (coreRunning) {
            runCatching {
                XrayRuntime.stop()
            }
            coreRunning = false
        }
        runCatching {
            XrayRuntime.resetDns()
        }
        TunnelRequestStore.clear()
        return tunInterface != null
    }

    /**
     * Full teardown: the core stops, the TUN closes and the foreground notification is removed.
     * Callers pick whether node runtime data is wiped and whether DISCONNECTED is published.
     */
    private fun stopTunnelBlocking(clearRuntime: Boolean, updateState: Boolean) {
        stopCoreKeepingTun()
        runCatching {
            tunInterface?.close()
        }
        tunInterface = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        if (clearRuntime) {
            ServerRuntimeBus.clear()
            currentNodes = emptyList()
            activeNodeIndex = null
        }
        if (updateState) {
            VpnStateBus.update(TunnelState.DISCONNECTED)
        }
    }

    /**
     * Every status change calls startForeground again with the same id. This updates the
     * notification text and keeps the service in the foreground. Android 14 and later need the
     * explicit service type.
     */
    internal fun promote(status: String) {
        val notification =
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_nexora_vpn)
                .setContentTitle("NEXORA")
                .setContentText(status)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED,
            )
            return
        }

        @Suppress("DEPRECATION")
        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * Low importance keeps the ongoing status notification silent. Creating an existing channel
     * again is allowed, so onCreate may run repeatedly.
     */
    private fun createNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel =
            NotificationChannel(
                CHANNEL_ID,
                "NEXORA connection",
                NotificationManager.IMPORTANCE_LOW,
            )
        manager.createNotificationChannel(channel)
    }

    companion object {
        const val ACTION_CONNECT = "site.talnenor.nexora.action.CONNECT"
        const val ACTION_DISCONNECT = "site.talnenor.nexora.action.DISCONNECT"

        private const val CHANNEL_ID = "nexora_connection"
        private const val NOTIFICATION_ID = 1001
        /**
         * connectLoop doubles this wait after each failure, up to the maximum below.
         */
        private const val INITIAL_RECONNECT_BACKOFF_MS = 2000L
        private const val MAX_RECONNECT_BACKOFF_MS = 30000L
        /**
         * The interval and threshold together set how long a dead node is tolerated: 2 × 8 s.
         */
        private const val HEALTH_CHECK_INTERVAL_MS = 8_000L
        private const val HEALTH_FAILURE_THRESHOLD = 2
        private const val NETWORK_RECONNECT_DEBOUNCE_MS = 1_200L
        /**
         * This timeout applies per node, but probes run in parallel, so a full probe round lasts
         * about this long.
         */
        internal const val NODE_PROBE_TIMEOUT_MS = 1_500
        private const val NODE_STATUS_REFRESH_CYCLES = 4
        /**
         * Passed to XrayRuntime.setDns with port 53 for the core's own lookups.
         */
        private const val CORE_DNS_SERVER = "77.88.8.8"
        /**
         * The two servers advertised to apps through the TUN builder.
         */
        private const val APP_DNS_PRIMARY = "1.1.1.1"
        private const val APP_DNS_SECONDARY = "8.8.8.8"
    }
}
