/*
 * Keeps an approximate location for the device's own address and for each subscription server
 * host, and publishes both through one state flow. Callers pick a scope and a node list with
 * selectScope and updateNodes, and hold an acquire handle while the map is shown. While any handle
 * is held, scheduleRefresh runs on a network change, on a tunnel state change and every 30
 * seconds. Each run first checks the origin, then looks up stale server hosts, at most two at a
 * time. A shared epoch counter, bumped on every reset, makes results from an outdated run get
 * dropped. Nodes and server locations persist in shared preferences under a hashed scope key.
 */
package site.talnenor.nexora.location

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import java.security.MessageDigest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

import org.json.JSONArray
import org.json.JSONObject

import site.talnenor.nexora.vpn.SubscriptionNode
import site.talnenor.nexora.vpn.TunnelState
import site.talnenor.nexora.vpn.VpnStateBus

/**
 * One retry record per lookup key: how many tries so far, when the last one ran, and the time
 * window it belongs to.
 */
private data class Attempt(val count: Int, val at: Long, val bucket: Long)

/**
 * Coordinates the two map data classes independently: client/origin observations
 * bind to the physical network, while server resolutions are less volatile and
 * are refreshed within daily windows. Network callbacks only schedule a check;
 * lookups never run inside a system callback.
 */
class MapLocationRepository private constructor(context: Context) {
  private val appContext = context.applicationContext
  private val manager = appContext.getSystemService(ConnectivityManager::class.java)
  private val prefs = appContext.getSharedPreferences("nexora-map-catalog-v1", Context.MODE_PRIVATE)
  private val clientStore = ClientLocationStore(appContext)
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private var fingerprint = prefs.getString("scope", "").orEmpty()
  private var nodes = readNodes()
  private var locations = readLocations()
  private var references = 0
  private var networkIdentity: String? = null
  private var verifiedOriginNetwork: String? = null
  private var epoch = 0L
  private var callbackRegistered = false
  private var refreshJob: Job? = null
  private var timerJob: Job? = null
  private var tunnelJob: Job? = null
  private val attempts = mutableMapOf<String, Attempt>()
  /**
   * The origin status starts as CACHED when a client location was stored earlier, even though it
   * has not yet been checked against any network.
   */
  private val mutableState = MutableStateFlow(MapLocationState(
    clientLocation = clientStore.load(),
    originStatus = if (clientStore.load() == null) OriginLocationStatus.UNAVAILABLE else OriginLocationStatus.CACHED,
  ))
  val state: StateFlow<MapLocationState> = mutableState.asStateFlow()

  /**
   * Shows the nodes and locations restored from preferences before any lookup runs.
   */
  init { publishServers(resolving = false) }

  /**
   * Does nothing for the same scope. A new scope wipes every node, location and retry record and
   * all stored preferences, then keeps only the new fingerprint.
   */
  fun selectScope(scopeKey: String) {
    val scopeFingerprint = scopeFingerprint(scopeKey)
    if (scopeFingerprint == fingerprint) return
    fingerprint = scopeFingerprint
    epoch++
    refreshJob?.cancel()
    nodes = emptyList()
    locations = emptyMap()
    attempts.clear()
    prefs.edit().clear().putString("scope", fingerprint).apply()
    publishServers(resolving = false)
    scheduleRefresh()
  }

  fun updateNodes(scopeKey: String, subscriptionNodes: List<SubscriptionNode>) {
    selectScope(scopeKey)
    // Drops nodes whose host fails safeHost. When indexes repeat, the first node wins, and the
    // result is sorted by index so an unchanged list compares equal.
    val identities = subscriptionNodes
      .mapNotNull { node ->
        node.host.takeIf(::safeHost)?.let {
          MapServerIdentity(node.index, node.label, it)
        }
      }
      .distinctBy { it.index }
      .sortedBy { it.index }
    // An identical list keeps the current refresh and retry budgets running.
    if (nodes == identities) return
    epoch++
    refreshJob?.cancel()
    nodes = identities
    val relevantHosts = identities.map { it.host }.toSet()
    // Keep cached locations only for hosts that are still listed.
    locations = locations.filterKeys { it in relevantHosts }
    attempts.clear()
    persist()
    publishServers(resolving = false)
    scheduleRefresh()
  }

  /**
   * Resets everything like a scope change but schedules no refresh; the next selectScope or
   * updateNodes starts one.
   */
  fun clear() {
    epoch++
    refreshJob?.cancel()
    fingerprint = ""
    nodes = emptyList()
    locations = emptyMap()
    attempts.clear()
    prefs.edit().clear().apply()
    publishServers(resolving = false)
  }

  /**
   * Hides the server markers when the snapshot was built for another scope or for a node set whose
   * labels no longer match.
   */
  fun forLabels(scopeKey: String, labels: List<String>, snapshot: MapLocationState): MapLocationState =
    if (fingerprint != scopeFingerprint(scopeKey) || !MapLocationPolicy.matchesLabels(nodes, labels)) {
      snapshot.copy(servers = emptyList(), resolvingServers = false)
    } else {
      snapshot
    }

  /**
   * Reference counted. The first acquire starts the network callback, the 30-second timer and the
   * tunnel collector, and the last release stops all three.
   */
  fun acquire(): () -> Unit {
    references++
    if (references == 1) {
      val request = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        .build()
      // If registration fails, the timer and tunnel triggers still drive refreshes; only
      // network-change triggers are lost.
      try {
        manager.registerNetworkCallback(request, callback)
        callbackRegistered = true
      } catch (e: Exception) {
        callbackRegistered = false
      }
      timerJob = scope.launch {
        while (isActive) {
          scheduleRefresh()
          delay(30_000L)
        }
      }
      tunnelJob = scope.launch { VpnStateBus.state.collect { scheduleRefresh() } }
    }
    // Each returned release counts once, so calling it twice cannot take away another holder's
    // reference.
    var released = false
    return {
      if (!released) {
        released = true
        references = (references - 1).coerceAtLeast(0)
        if (references == 0) {
          if (callbackRegistered) runCatching { manager.unregisterNetworkCallback(callback) }
          callbackRegistered = false
          // Bumping the epoch makes any lookup still in flight discard its result.
          epoch++
          refreshJob?.cancel()
          timerJob?.cancel()
          tunnelJob?.cancel()
          mutableState.value = mutableState.value.copy(resolvingServers = false)
        }
      }
    }
  }

  /**
   * The request asks for non-VPN internet networks, so tunnel networks do not trigger checks.
   */
  private val callback = object : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) = changed()
    override fun onLost(network: Network) = changed()
    override fun onCapabilitiesChanged(
      network: Network,
      capabilities: NetworkCapabilities,
    ) = changed()

    private fun changed() {
      // System callbacks must return quickly. Only post work to the repository scope.
      scope.launch { scheduleRefresh() }
    }
  }

  /**
   * Runs only while a handle is held. It detects a network change by comparing the network handle
   * string, which also covers losing every physical network (null).
   */
  private fun scheduleRefresh() {
    if (references == 0) return
    val network = physicalNetwork()
    val identity = network?.networkHandle?.toString()
    if (identity != networkIdentity) {
      networkIdentity = identity
      // On a new network, proof that the origin belongs to this network is discarded, and retry
      // budgets reset.
      verifiedOriginNetwork = null
      epoch++
      refreshJob?.cancel()
      attempts.clear()
      mutableState.value = mutableState.value.copy(
        originStatus = if (mutableState.value.clientLocation == null) {
          OriginLocationStatus.UNAVAILABLE
        } else {
          OriginLocationStatus.CACHED
        },
      )
    }
    // Only one refresh runs at a time; later triggers during a run are dropped, not queued.
    if (refreshJob?.isActive == true) return
    if (network == null) {
      publishServers(resolving = false)
      return
    }
    val capturedEpoch = epoch
    // The captured epoch lets current() reject results once anything has reset state since launch.
    refreshJob = scope.launch { refresh(network, identity!!, capturedEpoch) }
  }

  private suspend fun refresh(network: Network, identity: String, capturedEpoch: Long) {
    val now = System.currentTimeMillis()
    val currentClient = mutableState.value.clientLocation
    // A stored location counts as fresh only if it was recorded on this network and verified
    // during this process run, so after a restart it shows CACHED until a new lookup succeeds.
    val cacheBelongsToNetwork = currentClient?.networkIdentity == identity &&
      verifiedOriginNetwork == identity
    val clientFresh = currentClient != null && cacheBelongsToNetwork &&
      MapLocationPolicy.isFresh(currentClient.observedAtMillis, now, OriginTtlMs)
    // The origin is looked up only while the tunnel is DISCONNECTED; otherwise the lookup would
    // see the tunnel's exit address.
    val sourceIsDirect = VpnStateBus.state.value == TunnelState.DISCONNECTED
    if (clientFresh) {
      mutableState.value = mutableState.value.copy(originStatus = OriginLocationStatus.READY)
    } else if (!sourceIsDirect || !canAttempt("origin:$identity", now, OriginTtlMs)) {
      mutableState.value = mutableState.value.copy(
        originStatus = if (currentClient == null) OriginLocationStatus.UNAVAILABLE else OriginLocationStatus.CACHED,
      )
    } else {
      mutableState.value = mutableState.value.copy(originStatus = OriginLocationStatus.LOADING)
      val resolved = IpGeolocationService.getCurrent(network, identity)
      // A stale run returns here without recording an attempt, so the new network's budget is
      // untouched.
      if (!current(network, capturedEpoch)) return
      recordAttempt("origin:$identity", now, OriginTtlMs)
      // The network binding is re-checked after the lookup so a handover
      // cannot attach the result to the wrong network.
      if (resolved != null && VpnStateBus.state.value == TunnelState.DISCONNECTED) {
        clientStore.save(resolved)
        verifiedOriginNetwork = identity
        mutableState.value = mutableState.value.copy(
          clientLocation = resolved,
          originStatus = OriginLocationStatus.READY,
        )
      } else {
        mutableState.value = mutableState.value.copy(
          originStatus = if (currentClient == null) OriginLocationStatus.UNAVAILABLE else OriginLocationStatus.CACHED,
        )
      }
    }
    // Server lookups also stop if the origin step outlived its epoch or network.
    if (!current(network, capturedEpoch)) return

    // Resolve each stale server host independently, at most two at a time.
    val targets = nodes.map { it.host }.distinct().filter { host ->
      val cached = locations[host]
      // A host with no cached entry passes 0 as its observation time.
      !MapLocationPolicy.isFresh(cached?.observedAtMillis ?: 0L, now, ServerTtlMs) &&
        canAttempt("server:$host", now, ServerTtlMs)
    }
    if (targets.isEmpty()) {
      publishServers(resolving = false)
      return
    }
    publishServers(resolving = true)
    // The semaphore is created per run, so the two-lookup limit applies within one refresh.
    val gate = Semaphore(2)
    coroutineScope {
      targets.map { host ->
        async { refreshServer(gate, network, capturedEpoch, host) }
      }.awaitAll()
    }
    // The resolving flag is cleared only if this run is still current; a newer run owns the flag
    // otherwise.
    if (current(network, capturedEpoch)) publishServers(resolving = false)
  }

  private suspend fun refreshServer(
    gate: Semaphore,
    network: Network,
    capturedEpoch: Long,
    host: String,
  ) {
    // Currency and retry budget are checked again after waiting for a permit, because the epoch or
    // network may change while queued.
    gate.withPermit {
      val now = System.currentTimeMillis()
      if (!current(network, capturedEpoch) ||
        !canAttempt("server:$host", now, ServerTtlMs)
      ) return@withPermit
      val resolved = IpGeolocationService.get(host, network)
      if (current(network, capturedEpoch)) {
        recordAttempt("server:$host", now, ServerTtlMs)
        if (resolved != null) {
          locations = locations + (host to resolved)
          persist()
          // Each success is published at once, so markers appear one by one while the run
          // continues.
          publishServers(resolving = true)
        }
      }
    }
  }

  /**
   * Attempts are counted per fixed time window. For example, with a 1000 ms interval, now = 2500
   * gives bucket 2, and a record from bucket 1 is ignored, so the count restarts at 0 before the
   * policy decides.
   */
  private fun canAttempt(key: String, now: Long, interval: Long): Boolean {
    val bucket = now / interval
    val attempt = attempts[key]?.takeIf { it.bucket == bucket } ?: Attempt(0, 0L, bucket)
    return MapLocationPolicy.canRetry(attempt.count, attempt.at, now)
  }

  /**
   * Starts a new count when the stored record is from an earlier window; otherwise it adds one and
   * stamps the time.
   */
  private fun recordAttempt(key: String, now: Long, interval: Long) {
    val bucket = now / interval
    val current = attempts[key]?.takeIf { it.bucket == bucket } ?: Attempt(0, 0L, bucket)
    attempts[key] = Attempt(current.count + 1, now, bucket)
  }

  /**
   * A result is accepted only while a handle is held, no reset happened since launch, and the
   * network is still physical and still the one being tracked.
   */
  private fun current(network: Network, capturedEpoch: Long): Boolean =
    references > 0 && capturedEpoch == epoch && isPhysical(network) &&
      network.networkHandle.toString() == networkIdentity

  /**
   * Uses the active network if it is physical; otherwise any physical network, with Wi-Fi first
   * because sorting by a boolean in descending order puts true first. Any system error yields
   * null.
   */
  private fun physicalNetwork(): Network? = runCatching {
    manager.activeNetwork?.takeIf(::isPhysical)
      ?: manager.allNetworks
        .filter(::isPhysical)
        .sortedByDescending(::hasWifi)
        .firstOrNull()
  }.getOrNull()

  private fun hasWifi(network: Network): Boolean =
    manager.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

  /**
   * Requires a validated internet network that has the non-VPN capability and no VPN transport. A
   * missing capabilities object or any exception counts as not physical.
   */
  private fun isPhysical(network: Network): Boolean = runCatching {
    val capabilities = manager.getNetworkCapabilities(network) ?: return@runCatching false
    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
      capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
      capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
      !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
  }.getOrDefault(false)

  /**
   * Lists only nodes that already have a location, in node index order, and marks an entry stale
   * once it is older than the server TTL.
   */
  private fun publishServers(resolving: Boolean) {
    val now = System.currentTimeMillis()
    val current = mutableState.value
    mutableState.value = current.copy(
      servers = nodes.mapNotNull { node ->
        locations[node.host]?.let {
          LocatedMapServer(node.index, node.label, node.host, it, !MapLocationPolicy.isFresh(it.observedAtMillis, now, ServerTtlMs))
        }
      },
      resolvingServers = resolving,
    )
  }

  /**
   * Rewrites scope, nodes and locations together so the stored locations match the stored node
   * list.
   */
  private fun persist() {
    val savedNodes = JSONArray()
    nodes.forEach { node ->
      savedNodes.put(JSONObject()
        .put("index", node.index)
        .put("label", node.label)
        .put("host", node.host))
    }
    val savedLocations = JSONObject()
    locations.forEach { (host, location) ->
      savedLocations.put(host, locationToJson(location))
    }
    prefs.edit()
      .putString("scope", fingerprint)
      .putString("nodes", savedNodes.toString())
      .putString("locations", savedLocations.toString())
      .apply()
  }

  /**
   * Reads back the same checks as updateNodes: negative indexes and unsafe hosts are skipped, and
   * malformed JSON gives an empty list.
   */
  private fun readNodes(): List<MapServerIdentity> = runCatching {
    val saved = JSONArray(prefs.getString("nodes", "[]").orEmpty())
    (0 until saved.length()).mapNotNull { index ->
      val item = saved.getJSONObject(index)
      val host = item.getString("host")
      val nodeIndex = item.getInt("index").takeIf { it >= 0 } ?: return@mapNotNull null
      if (!safeHost(host)) return@mapNotNull null
      MapServerIdentity(nodeIndex, item.getString("label"), host)
    }.distinctBy { it.index }.sortedBy { it.index }
  }.getOrDefault(emptyList())

  /**
   * Depends on nodes already being loaded, which the field order ensures. Locations for hosts no
   * longer listed are dropped, and any parse error gives an empty map.
   */
  private fun readLocations(): Map<String, ApproximateIpLocation> = runCatching {
    val saved = JSONObject(prefs.getString("locations", "{}").orEmpty())
    saved.keys().asSequence()
      .filter { host -> nodes.any { it.host == host } }
      .mapNotNull { host -> locationFromJson(saved.getJSONObject(host))?.let { host to it } }
      .toMap()
  }.getOrDefault(emptyMap())

  companion object {
    private const val OriginTtlMs = MapLocationPolicy.ORIGIN_TTL_MS
    private const val ServerTtlMs = MapLocationPolicy.SERVER_TTL_MS

    // Double-checked singleton; only the application context of the first caller is kept.
    @Volatile private var instance: MapLocationRepository? = null
    fun get(context: Context): MapLocationRepository = instance ?: synchronized(this) {
      instance ?: MapLocationRepository(context).also { instance = it }
    }

    // Rejects blank hosts, hosts longer than 253 characters, and hosts with whitespace or any of /
    // @ ? # \, so a host cannot carry a path, credentials, query or fragment.
    private fun safeHost(host: String): Boolean =
      host.isNotBlank() && host.length <= 253 && host.none { it.isWhitespace() || it in "/@?#\\" }

    // Stores only a lowercase hex SHA-256 of the UTF-8 scope key, always 64 characters, so the raw
    // key never reaches preferences.
    private fun scopeFingerprint(scopeKey: String): String = MessageDigest.getInstance("SHA-256")
      .digest(scopeKey.toByteArray())
      .joinToString("") { "%02x".format(it.toInt() and 0xff) }
  }
}
