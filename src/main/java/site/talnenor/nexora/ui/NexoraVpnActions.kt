/*
 * Turns the app's connect, settings and maintenance actions into work on Compose state holders
 * that the caller passes in, and no function keeps state of its own. Connecting goes from
 * requestConnect, through VPN consent, to startTunnel, which resolves the device's subscription on
 * the IO dispatcher and starts NexoraVpnService. Choosing nodes, saving routing overrides and
 * refreshing the routing policy each store the new value and then go through reconnectIfConnected,
 * which disconnects and later reruns startTunnel. accountBusy guards every tunnel start, and
 * updateBusy and DiagnosticsBus keep updates and diagnostics to one run each.
 */
package site.talnenor.nexora.ui

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import site.talnenor.nexora.account.AccountSession
import site.talnenor.nexora.account.AccountSnapshot
import site.talnenor.nexora.account.NexoraApiClient
import site.talnenor.nexora.account.NexoraDevice
import site.talnenor.nexora.account.SubscriptionResolver
import site.talnenor.nexora.account.userFacingError
import site.talnenor.nexora.routing.RoutingPolicy
import site.talnenor.nexora.routing.RoutingPolicyClient
import site.talnenor.nexora.routing.RoutingPolicyStore
import site.talnenor.nexora.routing.UserRoutingOverrides
import site.talnenor.nexora.routing.UserRoutingOverridesStore
import site.talnenor.nexora.update.InstallLaunchResult
import site.talnenor.nexora.update.NexoraUpdater
import site.talnenor.nexora.update.UpdateDownloadProgress
import site.talnenor.nexora.vpn.DiagnosticsBus
import site.talnenor.nexora.vpn.NexoraVpnService
import site.talnenor.nexora.vpn.ServerSelection
import site.talnenor.nexora.vpn.ServerSelectionStore
import site.talnenor.nexora.vpn.SubscriptionNodeLabels
import site.talnenor.nexora.vpn.TrafficDiagnostics
import site.talnenor.nexora.vpn.TunnelRequestStore
import site.talnenor.nexora.vpn.TunnelState

/**
 * The connect button. Pressed while the tunnel is up or coming up, it disconnects. Otherwise it
 * needs a session and a selected device, asks for VPN consent through the launcher (whose result
 * goes on through startTunnelAfterPermission) and, with consent held, starts the tunnel in scope.
 */
internal fun requestConnect(
    context: Context,
    vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    scope: CoroutineScope,
    sessionState: MutableState<AccountSession?>,
    tunnelState: State<TunnelState>,
    snapshotState: MutableState<AccountSnapshot?>,
    messageState: MutableState<String?>,
    tabState: MutableState<Tab>,
    selectedDeviceIdState: MutableState<String?>,
    policyStore: RoutingPolicyStore,
    serverStore: ServerSelectionStore,
    accountBusyState: MutableState<Boolean>,
    api: NexoraApiClient,
    policyState: MutableState<RoutingPolicy>,
    serverLabelsState: MutableState<List<String>>,
    devicesState: MutableState<List<NexoraDevice>>,
    devicesLoadedState: MutableState<Boolean>,
) {
    // Reads the state once so both comparisons use the same value; a press while the tunnel is
    // still CONNECTING also sends the disconnect.
    val state = tunnelState.value
    if (state == TunnelState.CONNECTED || state == TunnelState.CONNECTING) {
        context.startService(vpnServiceIntent(context, NexoraVpnService.ACTION_DISCONNECT))
        return
    }
    // A tunnel start in progress holds accountBusy, so a second press returns without a message
    // instead of preparing twice.
    if (accountBusyState.value) return
    // The session is captured here and handed to startTunnel, so a later change to sessionState
    // does not affect this launch.
    val session = sessionState.value ?: run {
        messageState.value = "Войдите в аккаунт NEXORA."
        return
    }
    // A blank id counts as no selection, and the user is sent to the DEVICES tab to pick one.
    if (selectedDeviceIdState.value.isNullOrBlank()) {
        messageState.value = "Выберите устройство NEXORA, затем подключитесь."
        tabState.value = Tab.DEVICES
        return
    }
    // prepare returns the system consent dialog's intent, or null when consent is already held.
    val consent = VpnService.prepare(context)
    if (consent != null) {
        vpnPermissionLauncher.launch(consent)
        return
    }
    // startTunnel suspends on network I/O, so it runs in scope and this click handler returns at
    // once.
    scope.launch {
        startTunnel(context, policyStore, serverStore, scope, accountBusyState, selectedDeviceIdState, messageState, api, policyState, serverLabelsState, snapshotState, devicesState, devicesLoadedState, session)
    }
}

/**
 * Prepares the selected device's subscription, keeps its node labels, hands the text to
 * TunnelRequestStore and starts NexoraVpnService with ACTION_CONNECT. The device list and summary
 * are reloaded afterwards in scope, since prepare may have waited for the slot's profile.
 */
internal suspend fun startTunnel(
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
    // The device is checked again because startTunnel is also reached through reconnectIfConnected
    // after its pause, by which time the selection may have been cleared.
    val deviceId = selectedDeviceId.value?.takeIf { it.isNotBlank() } ?: run {
        message.value = "Выберите устройство NEXORA, затем подключитесь."
        return
    }
    // accountBusy is both guard and flag; it is cleared in finally on every outcome, so a failed
    // prepare never leaves later connects locked out.
    if (accountBusy.value) return
    accountBusy.value = true
    message.value = "Готовлю подключение…"
    try {
        // Any throw from prepare skips every step below, including the service start, and lands in
        // the catch with the connect message still showing.
        val subscription = withContext(Dispatchers.IO) { SubscriptionResolver.prepare(context, api, session, deviceId) }
        val labels = SubscriptionNodeLabels.extract(subscription)
        // The labels go to both the store and the state, so the node list on screen matches the
        // subscription that is about to run.
        serverStore.saveNodeLabels(labels)
        serverLabels.value = labels
        policy.value = policyStore.load()
        // The intent built below carries only an action, so the subscription text is put into
        // TunnelRequestStore before the service is started.
        TunnelRequestStore.put(subscription)
        // A connect uses startForegroundService, while disconnects in this file use plain
        // startService.
        ContextCompat.startForegroundService(context, vpnServiceIntent(context, NexoraVpnService.ACTION_CONNECT))
        // The message is cleared only on this success path; on failure it is replaced with the
        // error text instead.
        message.value = null
        // The refresh runs as its own coroutine, so it does not hold accountBusy. Both calls run
        // one after the other in a single block, and if either throws, runCatching drops the
        // result and all three states keep their old values.
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { api.devices(session) to api.accountSnapshot(session) } }
                .onSuccess { (list, summary) ->
                    devices.value = list
                    devicesLoaded.value = true
                    snapshot.value = summary
                }
        }
    } catch (error: Throwable) {
        // userFacingError turns the failure into the text shown to the user.
        message.value = userFacingError(error)
    } finally {
        accountBusy.value = false
    }
}

/**
 * Keeps the chosen node mode and applies it by reconnecting when the tunnel is up.
 */
internal fun applyServerSelection(
    serverStore: ServerSelectionStore,
    scope: CoroutineScope,
    serverSelectionState: MutableState<ServerSelection>,
    tunnelState: State<TunnelState>,
    context: Context,
    sessionState: MutableState<AccountSession?>,
    policyStore: RoutingPolicyStore,
    accountBusyState: MutableState<Boolean>,
    selectedDeviceIdState: MutableState<String?>,
    messageState: MutableState<String?>,
    api: NexoraApiClient,
    policyState: MutableState<RoutingPolicy>,
    serverLabelsState: MutableState<List<String>>,
    snapshotState: MutableState<AccountSnapshot?>,
    devicesState: MutableState<List<NexoraDevice>>,
    devicesLoadedState: MutableState<Boolean>,
    selection: ServerSelection,
) {
    // The choice is stored and shown first; when the tunnel is not CONNECTED, reconnectIfConnected
    // does nothing and the choice waits for the next connect.
    serverStore.save(selection)
    serverSelectionState.value = selection
    reconnectIfConnected(context, tunnelState, sessionState, policyStore, serverStore, scope, accountBusyState, selectedDeviceIdState, messageState, api, policyState, serverLabelsState, snapshotState, devicesState, devicesLoadedState)
}

/**
 * Saves the user's exceptions and bypassed apps and applies them by reconnecting when the tunnel
 * is up.
 */
internal fun applyUserRoutingOverrides(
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
    overrides: UserRoutingOverrides,
) {
    userRoutingStore.save(overrides)
    userRoutingOverrides.value = overrides
    // The message is picked before the reconnect. When the tunnel is up, startTunnel later
    // replaces it with its own progress text, unless it returns early.
    message.value = if (tunnelState.value == TunnelState.CONNECTED) "Исключения сохранены. Переподключаю VPN…" else "Исключения сохранены."
    reconnectIfConnected(context, tunnelState, session, policyStore, serverStore, scope, accountBusy, selectedDeviceId, message, api, policy, serverLabels, snapshot, devices, devicesLoaded)
}

/**
 * Fetches the routing policy and keeps it when it is not older than the stored one; a changed
 * revision is applied by reconnecting when the tunnel is up. showStatus decides whether
 * policyStatus reports the outcome.
 */
internal suspend fun refreshRoutingPolicy(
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
    devicesLoaded: MutableState<Boolean>,
    showStatus: Boolean,
) {
    // With showStatus false the refresh is silent: neither progress nor failure touches
    // policyStatus.
    if (showStatus) policyStatus.value = "Обновляю политику маршрутизации…"
    try {
        val fetched = withContext(Dispatchers.IO) { RoutingPolicyClient().fetch() }
        // The revision is read before saveIfNewer so a change can be detected. For example, with
        // revision 12 in effect, a fetched 11 or 12 leaves 12 and no reconnect, while a fetched 13
        // becomes current and reconnects a connected tunnel.
        val previousRevision = policy.value.revision
        val current = policyStore.saveIfNewer(fetched)
        policy.value = current
        if (showStatus) policyStatus.value = "Политика Smart-RU обновлена · ревизия ${current.revision}"
        if (current.revision != previousRevision) {
            reconnectIfConnected(context, tunnelState, session, policyStore, serverStore, scope, accountBusy, selectedDeviceId, message, api, policy, serverLabels, snapshot, devices, devicesLoaded)
        }
    } catch (_: Throwable) {
        if (showStatus) policyStatus.value = "Не удалось обновить политику. Действует ревизия ${policy.value.revision}"
    }
}

/**
 * Runs the traffic diagnostics in scope; DiagnosticsBus carries its progress, report and error.
 */
internal fun requestDiagnostics(
    scope: CoroutineScope,
    tunnelState: State<TunnelState>,
    message: MutableState<String?>,
) {
    // Only one diagnostics run at a time: a press while one is running is ignored.
    if (DiagnosticsBus.state.value.running) return
    // The check still runs without a tunnel; the message only warns that traffic goes out
    // directly.
    if (tunnelState.value != TunnelState.CONNECTED) message.value = "VPN не подключён: проверка идёт напрямую, без туннеля."
    scope.launch {
        // A failure is already recorded on DiagnosticsBus by runAndPublish.
        runCatching { TrafficDiagnostics.runAndPublish() }
    }
}

/**
 * The manual update check: manifest, cached or freshly downloaded and verified APK, install
 * launch. Progress and status text go into the states handed in.
 */
internal fun requestManualUpdate(
    scope: CoroutineScope,
    updateBusy: MutableState<Boolean>,
    updater: NexoraUpdater,
    updateProgress: MutableState<UpdateDownloadProgress?>,
    updateStatus: MutableState<String?>,
) {
    // updateBusy is set before the coroutine is launched, so a second tap is rejected even before
    // the first check begins.
    if (updateBusy.value) return
    updateBusy.value = true
    // Clearing progress stops a full bar left from an earlier attempt from making a later early
    // failure read as a verification failure in the catch below.
    updateProgress.value = null
    updateStatus.value = "Проверяю обновления…"
    scope.launch {
        try {
            // A null result means no newer version is offered, and the run ends here.
            val info = checkForUpdateInfo(updater)
            if (info == null) {
                updateStatus.value = "Установлена последняя версия NEXORA."
                return@launch
            }
            // A cached APK skips the download; otherwise downloadUpdateApk reports into
            // updateProgress while it runs.
            val apk = loadCachedApk(updater, info) ?: run {
                updateStatus.value = "Скачиваю обновление ${info.versionName}…"
                downloadUpdateApk(updater, info, scope, updateProgress)
            }
            // The bar is set to full on both paths, so a cached APK shows as complete too.
            updateProgress.value = UpdateDownloadProgress(info.sizeBytes, info.sizeBytes)
            // The when covers both InstallLaunchResult values, so each outcome gets its own
            // instruction for the user.
            updateStatus.value = when (updater.launchInstall(apk)) {
                InstallLaunchResult.STARTED -> "Android подготовил установку. Подтвердите системный запрос."
                InstallLaunchResult.PERMISSION_REQUIRED -> "Включите «Разрешить из этого источника». После возврата установка продолжится автоматически"
            }
        } catch (_: Throwable) {
            // A full progress bar means every byte arrived, so the file failed verification.
            updateStatus.value = if ((updateProgress.value?.percent ?: 0) >= 100) {
                "Файл обновления скачан, но не прошёл проверку безопасности. Повторите позже."
            } else {
                "Не удалось проверить или скачать обновление. Повторите позже."
            }
        } finally {
            // This also runs after the early return@launch for an up-to-date app, so updateBusy is
            // cleared on every path.
            updateBusy.value = false
        }
    }
}

/**
 * The service ignores ACTION_CONNECT while its core runs, so a new selection, overrides or policy
 * take effect by disconnecting, waiting for the teardown and connecting through startTunnel.
 */
private fun reconnectIfConnected(
    context: Context,
    tunnelState: State<TunnelState>,
    session: MutableState<AccountSession?>,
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
) {
    // Only CONNECTED triggers a reconnect; a tunnel that is still CONNECTING is left alone.
    if (tunnelState.value != TunnelState.CONNECTED) return
    // Without a session nothing is sent, not even the disconnect, since no new tunnel could be
    // started.
    val activeSession = session.value ?: return
    context.startService(vpnServiceIntent(context, NexoraVpnService.ACTION_DISCONNECT))
    scope.launch {
        // The pause gives the service time to tear the old tunnel down before ACTION_CONNECT
        // arrives.
        delay(RECONNECT_PAUSE_MS)
        startTunnel(context, policyStore, serverStore, scope, accountBusy, selectedDeviceId, message, api, policy, serverLabels, snapshot, devices, devicesLoaded, activeSession)
    }
}

/**
 * An explicit intent for NexoraVpnService; the action string alone tells the service whether to
 * connect or disconnect.
 */
private fun vpnServiceIntent(context: Context, action: String): Intent =
    Intent(context, NexoraVpnService::class.java).setAction(action)

/**
 * One second, in milliseconds, between the disconnect and the new startTunnel in
 * reconnectIfConnected.
 */
private const val RECONNECT_PAUSE_MS = 1_000L
