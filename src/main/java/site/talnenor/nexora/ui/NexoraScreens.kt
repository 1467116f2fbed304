/*
 * Builds the app's main Compose screens from the mutable state holders in NexoraAppState, and
 * starts user actions as coroutines through state.launch, passing in the holders each action reads
 * or updates. Server data comes from the ServerRuntimeBus snapshot or, before any probe, from the
 * stored labels; it passes through serverNodes and rememberMapView so the map pins and the server
 * rows show the same nodes with the same indices. Buttons for account operations are disabled
 * while accountBusy is true, and outcomes and errors are shown by writing state.message. Domain
 * exceptions and bypassed apps are both changed by building a whole new UserRoutingOverrides value
 * from the current one and passing it to applyOverridesCallback.
 */
package site.talnenor.nexora.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import site.talnenor.nexora.account.AccountAccessState
import site.talnenor.nexora.account.AccountSession
import site.talnenor.nexora.account.AccountSnapshot
import site.talnenor.nexora.account.NexoraDevice
import site.talnenor.nexora.account.NexoraPaymentHistory
import site.talnenor.nexora.account.NexoraPromoHistory
import site.talnenor.nexora.account.accessState
import site.talnenor.nexora.account.userFacingError
import site.talnenor.nexora.location.OriginLocationStatus
import site.talnenor.nexora.location.ServerLocationCatalog
import site.talnenor.nexora.location.rememberMapLocationState
import site.talnenor.nexora.routing.DomainRule
import site.talnenor.nexora.routing.LaunchableApp
import site.talnenor.nexora.routing.UserRoutingOverrides
import site.talnenor.nexora.support.SafeSupportReport
import site.talnenor.nexora.support.SafeSupportReportInput
import site.talnenor.nexora.ui.theme.NexoraMuted
import site.talnenor.nexora.vpn.DiagnosticsBus
import site.talnenor.nexora.vpn.ServerMode
import site.talnenor.nexora.vpn.ServerNodeHealth
import site.talnenor.nexora.vpn.ServerRuntimeBus
import site.talnenor.nexora.vpn.ServerRuntimeSnapshot
import site.talnenor.nexora.vpn.ServerSelection
import site.talnenor.nexora.vpn.TunnelState

/**
 * Address opened by the support button on the support screen; if opening fails, a message is shown
 * instead.
 */
private const val SUPPORT_TELEGRAM_URL = "https://t.me/nexora_support"

/** What both map views show: server pins, the client's pin and the location footer. */
private class MapView(val nodes: List<AiMapNode>, val client: AiMapLocation?, val status: String)

/** The runtime's probed nodes in index order, else the stored labels not yet probed. */
private fun serverNodes(labels: List<String>, runtime: ServerRuntimeSnapshot): List<ServerNodeHealth> =
    runtime.nodes.sortedWith(ServerNodeHealthComparator()).ifEmpty {
        labels.mapIndexed { index, label -> ServerNodeHealth(index, label, reachable = true) }
    }

/**
 * Shared by the home and server screens, so both show the same pins, the same client pin and the
 * same footer text. The location state is keyed by scopeKey, the current labels and the tunnel
 * state.
 */
@Composable
private fun rememberMapView(state: NexoraAppState, scopeKey: String, runtime: ServerRuntimeSnapshot): MapView {
    val tunnel = state.tunnelState.value
    val location = rememberMapLocationState(scopeKey, state.serverLabels.value, tunnel)
    val selection = state.serverSelection.value
    // A node is placed where the repository located its host, else where its label names a known
    // country; a node with neither gets no pin.
    val nodes = serverNodes(state.serverLabels.value, runtime).mapNotNull { node ->
        val located = location.servers.firstOrNull { it.index == node.index }
        val known = ServerLocationCatalog.resolve(node.label)
        // Coordinates come from the repository's location when there is one. When it has no
        // location for the node, the countryName step above has already skipped the node unless
        // the catalog resolved the label, so latitude and longitude then come from the catalog.
        AiMapNode(
            label = node.label,
            countryName = located?.location?.countryName ?: known?.countryName ?: return@mapNotNull null,
            cityName = located?.location?.city ?: known?.cityName.orEmpty(),
            latitude = located?.location?.latitude ?: known!!.latitude,
            longitude = located?.location?.longitude ?: known!!.longitude,
            active = tunnel == TunnelState.CONNECTED && runtime.activeIndex == node.index,
            reachable = node.reachable,
            latencyMs = node.latencyMs,
            selected = selection.mode == ServerMode.MANUAL && selection.manualIndex == node.index,
            index = node.index,
            stale = located?.isStale == true,
        )
    }
    // The client pin uses the city name, or the display name when the city is blank, along with
    // its coordinates and IP.
    val client = location.clientLocation?.let { AiMapLocation(it.city.ifBlank { it.displayName }, it.countryName, it.latitude, it.longitude, it.ip) }
    // Maps each origin lookup status to the footer text shown under both maps. The when covers all
    // four statuses, so a new status will not compile until it is given a text here.
    val status = when (location.originStatus) {
        OriginLocationStatus.LOADING -> "Определяю местоположение по IP…"
        OriginLocationStatus.READY -> "Примерно по IP"
        OriginLocationStatus.CACHED -> "Последнее известное местоположение"
        OriginLocationStatus.UNAVAILABLE -> "Местоположение недоступно"
    }
    return MapView(nodes, client, status)
}

/**
 * Status text for the VPN metric on the home screen, with one entry per tunnel state.
 */
private fun tunnelLabel(state: TunnelState) = when (state) {
    TunnelState.DISCONNECTED -> "Отключено"
    TunnelState.CONNECTING -> "Подключение…"
    TunnelState.CONNECTED -> "Подключено"
    TunnelState.ERROR -> "Ошибка"
}

/**
 * Home screen: the map hero in one column, and tunnel status, server, device and the connect
 * button in the other.
 */
@Composable
internal fun HomeScreen(state: NexoraAppState, scopeKey: String, onConnect: () -> Unit) {
    val tunnel = state.tunnelState.value
    // Collecting the runtime bus recomposes the screen, and rebuilds the map, whenever probe
    // results or the active node change.
    val runtime by ServerRuntimeBus.state.collectAsState()
    val map = rememberMapView(state, scopeKey, runtime)
    val up = tunnel == TunnelState.CONNECTED || tunnel == TunnelState.CONNECTING
    val selection = state.serverSelection.value
    // The server shown is the runtime's active label only while CONNECTED. Otherwise it is the
    // auto-select text in AUTO mode, or the stored label at manualIndex. A dash appears if that
    // index is outside the label list, for example manualIndex 4 with three labels.
    val node = runtime.activeLabel.takeIf { tunnel == TunnelState.CONNECTED }
        ?: if (selection.mode == ServerMode.AUTO) "Автовыбор" else state.serverLabels.value.getOrNull(selection.manualIndex) ?: "—"
    // The device is looked up by selectedDeviceId in the loaded device list, so it shows as not
    // chosen until the devices are loaded.
    val device = state.devices.value.firstOrNull { it.id == state.selectedDeviceId.value }
    AiAdaptiveColumns(
        first = {
            AiHomeMapHero(
                connected = tunnel == TunnelState.CONNECTED,
                clientLocation = map.client,
                nodes = map.nodes,
                landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE,
                connecting = tunnel == TunnelState.CONNECTING,
                locationStatus = map.status,
            )
        },
        second = {
            Row(Modifier.fillMaxWidth()) {
                AiMetric("VPN", tunnelLabel(tunnel), Modifier.weight(1f), active = tunnel == TunnelState.CONNECTED)
                AiMetric("Сервер", node, Modifier.weight(1f))
            }
            AiMetric("Устройство", device?.let { it.displayName ?: it.type } ?: "не выбрано")
            AiPrimaryButton(onConnect, Modifier.fillMaxWidth(), enabled = up || !state.accountBusy.value) {
                Icon(AiIcons.power, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(if (up) "Отключить" else "Подключить")
            }
            AiNetworkRates()
        },
    )
}

/**
 * Server list: mode switch, map panel and one row per node with its probe health. Choosing a row
 * or a mode goes through ServerSelectionCallback.
 */
@Composable
internal fun ServersScreen(state: NexoraAppState, scopeKey: String) {
    val runtime by ServerRuntimeBus.state.collectAsState()
    val map = rememberMapView(state, scopeKey, runtime)
    val tunnel = state.tunnelState.value
    val selection = state.serverSelection.value
    // The callback is rebuilt on each recomposition from the current state holders and is called
    // with the complete new ServerSelection.
    val select = ServerSelectionCallback(
        state.serverStore, state.scope, state.serverSelection, state.tunnelState, state.context, state.session,
        state.policyStore, state.accountBusy, state.selectedDeviceId, state.message, state.api, state.policy,
        state.serverLabels, state.snapshot, state.devices, state.devicesLoaded,
    )
    AiServerMapPanel(map.nodes, map.client, tunnel == TunnelState.CONNECTED, tunnel == TunnelState.CONNECTING, map.status)
    // Switching mode keeps the current manualIndex, so going from AUTO back to MANUAL brings back
    // the last server picked by hand.
    AiChoiceStrip(listOf("Автовыбор", "Вручную"), if (selection.mode == ServerMode.AUTO) 0 else 1) { index ->
        select(ServerSelection(if (index == 0) ServerMode.AUTO else ServerMode.MANUAL, selection.manualIndex))
    }
    val nodes = serverNodes(state.serverLabels.value, runtime)
    // Both sources are empty only when there are no runtime nodes and no stored labels.
    if (nodes.isEmpty()) Text("Серверы появятся, когда выбрано устройство и загружен его профиль.", color = NexoraMuted)
    nodes.forEach { node ->
        val health = when {
            runtime.nodes.isEmpty() -> "Ещё не проверен"
            !node.reachable -> "Недоступен"
            else -> "Доступен" + node.latencyMs?.let { " · $it мс" }.orEmpty() +
                (if (tunnel == TunnelState.CONNECTED && runtime.activeIndex == node.index) " · активен" else "")
        }
        AiAction(
            node.label,
            { select(ServerSelection(ServerMode.MANUAL, node.index)) },
            Modifier.fillMaxWidth(),
            selected = selection.mode == ServerMode.MANUAL && selection.manualIndex == node.index,
            subtitle = health,
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun DevicesScreen(state: NexoraAppState, session: AccountSession) {
    val devices = state.devices.value
    val selectedId = state.selectedDeviceId.value
    val busy = state.accountBusy.value
    // The new-device name survives configuration changes. Dialog targets and QR state are plain
    // remember values and are lost when the activity is recreated.
    val newName = rememberSaveable { mutableStateOf("") }
    val renaming = remember { mutableStateOf<NexoraDevice?>(null) }
    val renameName = remember { mutableStateOf("") }
    val revoking = remember { mutableStateOf<NexoraDevice?>(null) }
    val qrBitmap = remember { mutableStateOf<ImageBitmap?>(null) }
    val qrLoading = remember { mutableStateOf(false) }
    val qrError = remember { mutableStateOf<String?>(null) }
    val showQr = remember { mutableStateOf(false) }
    // Fetches a device's QR PNG bytes from the API on the IO dispatcher. Both QR loaders below use
    // it to fetch the image.
    val qrOf: suspend (NexoraDevice) -> ByteArray = { device -> withContext(Dispatchers.IO) { state.api.deviceQrPng(session, device.id) } }
    state.snapshot.value?.let {
        // A limit of zero or less is shown as unlimited. For example, 2 active devices with limit
        // 0 shows 2 из ∞.
        Text("Слоты: ${it.activeDevices} из ${if (it.deviceLimit > 0) it.deviceLimit else "∞"}", color = NexoraMuted)
    }
    AiField(newName, ComposableSingletons.deviceNameLabel)
    AiPrimaryButton(
        onClick = {
            state.launch {
                createDeviceAndRefresh(
                    state.currentHwidHash, state.bindingStore, session, state.accountBusy, state.tunnelState, state.message,
                    state.snapshot, state.api, state.currentDeviceType, newName.value, state.selectedDeviceId, state.devices,
                    state.plans, state.accountIdentity, state.paymentHistory, state.promoHistory, state.devicesLoaded, state.tab,
                )
                // The name field is cleared only after createDeviceAndRefresh returns.
                newName.value = ""
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        content = ComposableSingletons.createDeviceText,
    )
    // The empty-list hint waits for devicesLoaded, so it is not shown briefly before the first
    // load finishes.
    if (state.devicesLoaded.value && devices.isEmpty()) Column(content = ComposableSingletons.noDevicesText)
    if (qrLoading.value) Text("Загружаю QR…", color = NexoraMuted)
    qrError.value?.let { Text(it) }
    devices.forEach { device ->
        val binding = when {
            device.hwidHash.isNullOrBlank() -> "не привязано"
            device.hwidHash == state.currentHwidHash -> "это устройство"
            else -> "привязано к другому устройству"
        }
        AiGlass(Modifier.fillMaxWidth(), highlighted = device.id == selectedId) {
            Column(Modifier.padding(14.dp)) {
                Text(device.displayName ?: device.type, fontWeight = FontWeight.SemiBold)
                // listOfNotNull drops the selected tag for other devices and drops traffic when
                // the server reports none, so the joined line has no empty parts.
                Text(
                    listOfNotNull(
                        device.type, if (device.status == "ACTIVE") "активно" else "неактивно", binding,
                        "выбрано".takeIf { device.id == selectedId }, device.trafficUsedBytes?.let(::formatBytes),
                    ).joinToString(" · "),
                    color = NexoraMuted,
                    fontSize = 12.sp,
                )
                FlowRow {
                    // Only an active device that is not already selected gets this button. Its
                    // text says bind when the device has no hardware hash, and select otherwise.
                    if (device.id != selectedId && device.status == "ACTIVE") TextButton(
                        onClick = {
                            state.launch {
                                SelectDeviceJob(
                                    device, state.currentHwidHash, state.bindingStore, session, state.accountBusy, state.selectedDeviceId,
                                    state.tunnelState, state.message, state.currentDeviceType, state.api, state.snapshot, state.devices,
                                    state.plans, state.accountIdentity, state.paymentHistory, state.promoHistory, state.devicesLoaded, state.tab,
                                ).execute()
                            }
                        },
                        enabled = !busy,
                    ) { Text(if (device.hwidHash.isNullOrBlank()) "Привязать" else "Выбрать") }
                    TextButton(onClick = {
                        state.launch {
                            // The selected device and other devices load their QR through
                            // different helpers. Both are passed qrOf and the loading, error,
                            // bitmap and dialog holders.
                            loadDeviceRowQr(
                                { if (device.id == selectedId) loadSelectedDeviceQr(qrOf, device) else loadOtherDeviceQr(qrOf, device) },
                                qrLoading, qrError, qrBitmap, showQr,
                            )
                        }
                    }) { Text("QR") }
                    TextButton(
                        onClick = {
                            state.launch {
                                // The profile URL is fetched on IO. Success copies it to the
                                // clipboard with a confirmation message; any failure becomes a
                                // user-facing error message.
                                runCatching { withContext(Dispatchers.IO) { profileUrl(device, state.api, session) } }
                                    .onSuccess { state.copyText("NEXORA", it, "Ключ скопирован.") }
                                    .onFailure { state.message.value = userFacingError(it) }
                            }
                        },
                        content = ComposableSingletons.copyKeyText,
                    )
                    TextButton(
                        onClick = { state.launch { shareProfileAction(state.context, device, state.api, session, state.message) } },
                        content = ComposableSingletons.shareProfileText,
                    )
                    TextButton(
                        onClick = { renameName.value = device.displayName.orEmpty(); renaming.value = device },
                        enabled = !busy,
                        content = ComposableSingletons.renameText,
                    )
                    // Revoke only sets the dialog target; nothing is sent until the dialog's
                    // confirm button is pressed.
                    TextButton(onClick = { revoking.value = device }, enabled = !busy, content = ComposableSingletons.revokeText)
                }
            }
        }
    }
    // The dialog stays open while renaming is set. Confirm closes it first and then starts the
    // rename with the trimmed name, and confirm is disabled while the field is blank.
    renaming.value?.let { device ->
        AlertDialog(
            onDismissRequest = { renaming.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        renaming.value = null
                        state.launch { renameDevice(state, session, device, renameName.value.trim()) }
                    },
                    enabled = renameName.value.isNotBlank(),
                    content = ComposableSingletons.saveText,
                )
            },
            dismissButton = { TextButton(onClick = { renaming.value = null }, content = ComposableSingletons.renameCancelText) },
            text = { AiField(renameName, ComposableSingletons.renameDeviceNameLabel) },
        )
    }
    // Confirming closes the dialog before revokeDeviceAction starts, so a second tap cannot start
    // a second revoke.
    revoking.value?.let { device ->
        AlertDialog(
            onDismissRequest = { revoking.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        revoking.value = null
                        state.launch {
                            revokeDeviceAction(
                                device, state.context, state.bindingStore, session, state.accountBusy, state.message, state.api,
                                state.selectedDeviceId, state.snapshot, state.devices, state.plans, state.accountIdentity,
                                state.paymentHistory, state.promoHistory, state.devicesLoaded, state.tab,
                            )
                        }
                    },
                    content = ComposableSingletons.confirmRevokeText,
                )
            },
            dismissButton = { TextButton(onClick = { revoking.value = null }, content = ComposableSingletons.revokeCancelText) },
            title = ComposableSingletons.revokeDialogTitle,
            text = ComposableSingletons.revokeDialogText,
        )
    }
    val bitmap = qrBitmap.value
    // The QR dialog needs both the show flag and a loaded bitmap, so a failed load never opens an
    // empty dialog.
    if (showQr.value && bitmap != null) {
        AlertDialog(
            onDismissRequest = { showQr.value = false },
            confirmButton = { TextButton(onClick = { showQr.value = false }) { Text("Закрыть") } },
            title = { Text("QR профиля") },
            text = { Image(bitmap, contentDescription = "QR-код профиля", modifier = Modifier.size(240.dp)) },
        )
    }
}

/**
 * Holds accountBusy for the whole rename and the refresh that follows. Because the refresh is
 * inside the try, a refresh failure replaces the saved message with an error. The finally block
 * always clears busy, even when the call fails.
 */
private suspend fun renameDevice(state: NexoraAppState, session: AccountSession, device: NexoraDevice, displayName: String) {
    state.accountBusy.value = true
    state.message.value = null
    try {
        // The rename request runs on the IO dispatcher; only the state writes happen on the
        // caller's context.
        withContext(Dispatchers.IO) { RenameDeviceCall(state.api, session, device, displayName)() }
        state.message.value = "Название устройства сохранено."
        state.refresh(session)
    } catch (error: Throwable) {
        state.message.value = userFacingError(error)
    } finally {
        state.accountBusy.value = false
    }
}

/**
 * Live traffic gauges and the account's traffic totals.
 */
@Composable
internal fun TrafficScreen(state: NexoraAppState) {
    val available = remember { mutableStateOf(true) }
    val elapsedMs = remember { mutableStateOf(0L) }
    val received = remember { mutableStateOf(0L) }
    val sent = remember { mutableStateOf(0L) }
    val samples = remember { mutableStateOf(emptyList<NetworkSample>()) }
    // Sampling starts once when the screen enters composition and is cancelled when it leaves.
    // sampleTraffic writes the counters and the sample list, and the screen only reads them.
    LaunchedEffect(Unit) { sampleTraffic(available, elapsedMs, received, sent, samples) }
    val last = samples.value.lastOrNull()
    // One decimal in the default locale; a missing sample shows a dash. For example, 12.34 becomes
    // 12.3 Мбит/с, with a comma as the separator in Russian.
    fun rate(mbps: Float?) = mbps?.let { String.format(Locale.getDefault(), "%.1f Мбит/с", it) } ?: "—"
    AiOrbitalHero(
        title = rate(last?.rxMbps),
        subtitle = "загрузка сейчас · ${elapsedMs.value / 1000} с",
        nodes = listOf(
            AiOrbitNode("↓ Загрузка", rate(last?.rxMbps), active = true),
            AiOrbitNode("↑ Отдача", rate(last?.txMbps), active = true),
            AiOrbitNode("Получено", formatBytes(received.value)),
            AiOrbitNode("Отправлено", formatBytes(sent.value)),
        ),
        connected = state.tunnelState.value == TunnelState.CONNECTED,
    )
    // Shown when sampleTraffic sets available to false.
    if (!available.value) Text("Android не предоставляет счётчики трафика.", color = NexoraMuted)
    AiSectionTitle("Трафик аккаунта")
    val snapshot = state.snapshot.value
    if (snapshot == null) Text("Загружаю данные аккаунта…", color = NexoraMuted) else {
        AiMetric("Использовано", accountTraffic(snapshot))
        // Lifetime traffic is shown only when the snapshot has a value for it.
        snapshot.lifetimeTrafficUsedBytes?.let { AiMetric("За всё время", formatBytes(it)) }
    }
}

/**
 * Three cases: no data when traffic is unavailable, used plus unlimited, or used out of the limit.
 * A missing used value counts as zero and a missing limit shows a dash. Example: 512 MiB used of
 * 10 GiB gives 512.0 МБ из 10.00 ГБ.
 */
private fun accountTraffic(snapshot: AccountSnapshot): String = when {
    !snapshot.trafficAvailable -> "нет данных"
    snapshot.trafficUnlimited -> "${formatBytes(snapshot.trafficUsedBytes ?: 0L)} · без лимита"
    else -> "${formatBytes(snapshot.trafficUsedBytes ?: 0L)} из ${snapshot.trafficLimitBytes?.let(::formatBytes) ?: "—"}"
}

/**
 * Negative input is clamped to zero. Units are 1024-based, and from 1024 MiB up the value switches
 * to GiB with two decimals. Example: 1610612736 bytes is 1536 MiB, shown as 1.50 ГБ; 524288 bytes
 * shows as 0.5 МБ.
 */
internal fun formatBytes(bytes: Long): String {
    val mb = bytes.coerceAtLeast(0L) / (1024.0 * 1024.0)
    return if (mb >= 1024.0) String.format(Locale.getDefault(), "%.2f ГБ", mb / 1024.0) else String.format(Locale.getDefault(), "%.1f МБ", mb)
}

/**
 * Divides minor units by 100, so 12990 with a null currency gives 129.90 RUB in an English locale.
 * The division suits currencies with two decimal places.
 */
private fun formatMoney(minor: Long, currency: String?) = String.format(Locale.getDefault(), "%.2f %s", minor / 100.0, currency ?: "RUB")

/** Plan, access state, days left, device slots and traffic. */
@Composable
internal fun AccountSummary(snapshot: AccountSnapshot) {
    // The access state is derived from the snapshot by accessState(), and each state has its own
    // label below.
    val access = snapshot.accessState()
    AiGlass(Modifier.fillMaxWidth(), highlighted = true) {
        Column(Modifier.padding(4.dp)) {
            Row(Modifier.fillMaxWidth()) {
                AiMetric("Тариф", snapshot.planName ?: "Нет тарифа", Modifier.weight(1f))
                AiMetric(
                    "Доступ",
                    when (access) {
                        AccountAccessState.ACTIVE -> "Активен"
                        AccountAccessState.EXPIRING -> "Скоро истекает"
                        AccountAccessState.EXPIRED -> "Истёк"
                        AccountAccessState.UNKNOWN -> "Неизвестно"
                    },
                    Modifier.weight(1f),
                    active = access == AccountAccessState.ACTIVE,
                )
            }
            Row(Modifier.fillMaxWidth()) {
                AiMetric("Осталось дней", snapshot.daysRemaining?.toString() ?: "—", Modifier.weight(1f))
                // Unlike the devices screen, the raw limit is shown here, so a limit of 0 appears
                // as 0.
                AiMetric("Слоты устройств", "${snapshot.activeDevices} из ${snapshot.deviceLimit}", Modifier.weight(1f))
            }
            AiMetric("Трафик аккаунта", accountTraffic(snapshot))
        }
    }
}

/**
 * Routing policy summary and a manual refresh.
 */
@Composable
internal fun RoutingScreen(state: NexoraAppState) {
    val policy = state.policy.value
    AiGlass(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(4.dp)) {
            Row(Modifier.fillMaxWidth()) {
                AiMetric("Ревизия", policy.revision.toString(), Modifier.weight(1f))
                AiMetric("Smart-RU", if (policy.ruDirectEnabled) "Включён" else "Выключен", Modifier.weight(1f), active = policy.ruDirectEnabled)
            }
            AiMetric("Домены", "${policy.directDomains.size} напрямую · ${policy.proxyDomains.size} через VPN")
        }
    }
    AiAction(
        "Обновить политику Smart-RU",
        {
            state.launch {
                // showStatus is true, so the refresh reports into policyStatus, and the text is
                // shown below once it is non-blank.
                refreshRoutingPolicy(
                    state.policyStore, state.context, state.policy, state.policyStatus, state.tunnelState, state.session,
                    state.serverStore, state.scope, state.accountBusy, state.selectedDeviceId, state.message, state.api,
                    state.serverLabels, state.snapshot, state.devices, state.devicesLoaded, showStatus = true,
                )
            }
        },
        Modifier.fillMaxWidth(),
        icon = AiIcons.refresh,
    )
    if (state.policyStatus.value.isNotBlank()) Text(state.policyStatus.value)
}

/** Saves overrides and reconnects when the tunnel is up. */
private fun overridesHandler(state: NexoraAppState) = applyOverridesCallback(
    state.userRoutingStore, state.scope, state.userRoutingOverrides, state.message, state.tunnelState, state.context,
    state.session, state.policyStore, state.serverStore, state.accountBusy, state.selectedDeviceId, state.api,
    state.policy, state.serverLabels, state.snapshot, state.devices, state.devicesLoaded,
)

/**
 * Returns the trailing icon content for a text field. The clear button appears only while the
 * field has text and empties it when tapped.
 */
private fun clearButton(field: MutableState<String>): @Composable () -> Unit = {
    if (field.value.isNotEmpty()) IconButton(onClick = { field.value = "" }, content = AiCorePagesComposables.clearFieldIcon)
}

/**
 * User exceptions: domains forced direct or through the VPN, each listed with a delete button,
 * plus a reset of all domains.
 */
@Composable
internal fun ExceptionsScreen(state: NexoraAppState) {
    val overrides = state.userRoutingOverrides.value
    val site = rememberSaveable { mutableStateOf("") }
    val confirmReset = remember { mutableStateOf(false) }
    val apply = overridesHandler(state)
    // Normalizes the typed text with DomainRule.normalizedSet and uses the first result. If
    // nothing survives, a hint is shown and the input is left in place to be corrected.
    fun add(direct: Boolean) {
        val domain = DomainRule.normalizedSet(listOf(site.value)).firstOrNull()
            ?: return run { state.message.value = "Введите сайт или домен, например example.com." }
        apply(
            UserRoutingOverrides.normalized(
                directDomains = if (direct) overrides.directDomains + domain else overrides.directDomains - domain,
                proxyDomains = if (direct) overrides.proxyDomains - domain else overrides.proxyDomains + domain,
                bypassPackages = overrides.bypassPackages,
            ),
        )
        // The field is cleared only after a domain has been accepted and applied.
        site.value = ""
    }
    AiField(site, ComposableSingletons.siteLabel, supportingText = ComposableSingletons.siteHint, trailingIcon = clearButton(site))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = { add(true) }, content = ComposableSingletons.alwaysDirectText)
        TextButton(onClick = { add(false) }, content = ComposableSingletons.viaVpnText)
    }
    (overrides.directDomains.map { it to "напрямую" } + overrides.proxyDomains.map { it to "через VPN" }).forEach { (domain, route) ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(domain)
                Text(route, color = NexoraMuted, fontSize = 12.sp)
            }
            TextButton(
                onClick = { apply(overrides.copy(directDomains = overrides.directDomains - domain, proxyDomains = overrides.proxyDomains - domain)) },
                content = ComposableSingletons.deleteSiteText,
            )
        }
    }
    TextButton(onClick = { confirmReset.value = true }, content = ComposableSingletons.resetExceptionsText)
    if (confirmReset.value) {
        AlertDialog(
            onDismissRequest = { confirmReset.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmReset.value = false
                        apply(UserRoutingOverrides(bypassPackages = overrides.bypassPackages))
                    },
                    content = AiCorePagesComposables.resetLabel,
                )
            },
            dismissButton = { TextButton(onClick = { confirmReset.value = false }, content = AiCorePagesComposables.cancelLabel) },
            title = { Text("Сбросить исключения?") },
            text = { Text("Все сайты из списка снова пойдут по правилам Smart-RU.") },
        )
    }
}

/** Apps with a launcher entry, other than this one, sorted by label and then package. */
private fun launchableApps(context: Context): List<LaunchableApp> {
    // Asks the package manager for every activity matching MAIN with the LAUNCHER category.
    val packageManager = context.packageManager
    return packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
        .map { LaunchableApp(it.loadLabel(packageManager).toString(), it.activityInfo.packageName) }
        .filter { it.packageName != context.packageName }
        .distinctBy { it.packageName }
        .sortedWith(ThenByPackageNameComparator(AppLabelComparator()))
}

/**
 * One app row: a 36 dp icon, or an empty space of the same size so labels stay aligned, then the
 * label and package name, then the action passed in.
 */
@Composable
private fun AppRow(app: LaunchableApp, action: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The icon comes from rememberApplicationIcon and may be null, in which case the spacer
        // below is drawn instead.
        val icon = rememberApplicationIcon(app)
        if (icon != null) Image(icon, contentDescription = null, modifier = Modifier.size(36.dp)) else Spacer(Modifier.size(36.dp))
        Column(Modifier.weight(1f)) {
            Text(app.label)
            Text(app.packageName, color = NexoraMuted, fontSize = 11.sp)
        }
        action()
    }
}

/**
 * Per-app bypass: the apps already excluded come first, then a search field and the other
 * launchable apps.
 */
@Composable
internal fun AppsScreen(state: NexoraAppState) {
    val context = state.context
    // The list starts empty and is filled once, after the package query runs on IO.
    val apps by produceState(emptyList<LaunchableApp>()) { value = withContext(Dispatchers.IO) { launchableApps(context) } }
    val query = rememberSaveable { mutableStateOf("") }
    val overrides = state.userRoutingOverrides.value
    val apply = applyOverridesCallback(
        state.userRoutingStore, state.scope, state.userRoutingOverrides, state.message, state.tunnelState, state.context,
        state.session, state.policyStore, state.serverStore, state.accountBusy, state.selectedDeviceId, state.api,
        state.policy, state.serverLabels, state.snapshot, state.devices, state.devicesLoaded,
    )
    // Each bypassed package is shown even if no launcher entry matches it, with the package name
    // used as its label, so it can still be removed.
    val bypassed = overrides.bypassPackages.map { name -> apps.firstOrNull { it.packageName == name } ?: LaunchableApp(name, name) }
    // Already bypassed apps are left out of the search results. The trimmed query is matched
    // against label or package without case, and an empty query matches every app.
    val shown = apps.filter {
        it.packageName !in overrides.bypassPackages &&
            (it.label.contains(query.value.trim(), ignoreCase = true) || it.packageName.contains(query.value.trim(), ignoreCase = true))
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("Выбранные приложения работают напрямую, в обход VPN.", color = NexoraMuted) }
        // The prefix keeps these keys apart from the keys in the list below, since LazyColumn
        // needs keys that are unique across all items.
        items(bypassed, key = { "bypass:${it.packageName}" }) { app ->
            AppRow(app) {
                TextButton(
                    onClick = { apply(overrides.copy(bypassPackages = overrides.bypassPackages - app.packageName)) },
                    content = ComposableSingletons.deleteAppText,
                )
            }
        }
        item { AiField(query, ComposableSingletons.findAppLabel, trailingIcon = clearButton(query)) }
        items(shown, key = { it.packageName }) { app ->
            AppRow(app) {
                // Adds the package to the bypass set; the domain lists are left as they are.
                TextButton(onClick = { apply(overrides.copy(bypassPackages = overrides.bypassPackages + app.packageName)) }) { Text("Исключить") }
            }
        }
        item(content = ComposableSingletons.bottomSpacer)
    }
}

/**
 * Plans: pick a plan, pay, apply a promo code, and see payment history.
 */
@Composable
internal fun PlansScreen(state: NexoraAppState, session: AccountSession) {
    val plans = state.plans.value
    val busy = state.accountBusy.value
    // The saved choice is a position in the plan list, not a plan id, so it can point at a
    // different plan after the list changes.
    val choice = rememberSaveable { mutableStateOf(0) }
    val promo = rememberSaveable { mutableStateOf("") }
    TextButton(onClick = { state.launch { state.refresh(session) } }, enabled = !busy, content = ComposableSingletons.refreshPlansContent)
    if (plans.isEmpty()) Text("Тарифы пока не загружены.", color = NexoraMuted) else {
        // Clamps the saved choice to the current list. For example, a choice of 3 with two plans
        // selects index 1.
        val index = choice.value.coerceIn(plans.indices)
        val plan = plans[index]
        AiChoiceStrip(plans.map { it.name }, index, enabled = !busy) { choice.value = it }
        // The card is highlighted when the plan's name matches the name in the account snapshot.
        AiGlass(Modifier.fillMaxWidth(), highlighted = plan.name == state.snapshot.value?.planName) {
            Text(
                listOf(
                    plan.priceMinor?.let { formatMoney(it, plan.currency) } ?: "цена не указана",
                    "${plan.durationDays} дн.",
                    "устройств: ${plan.deviceLimit}",
                    plan.trafficLimitBytes?.let { "трафик ${formatBytes(it)}" } ?: "трафик без лимита",
                ).joinToString(" · "),
                Modifier.padding(14.dp),
            )
        }
        AiPrimaryButton(
            onClick = {
                state.launch {
                    // Checkout is started for the plan that is currently shown.
                    planCheckoutRoutine(
                        session, state.context, state.accountBusy, state.message, state.api, plan, state.snapshot, state.devices,
                        state.plans, state.accountIdentity, state.paymentHistory, state.promoHistory, state.devicesLoaded, state.tab,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) { Text("Оплатить тариф") }
        AiField(promo, ComposableSingletons.promoCodeLabel)
        TextButton(
            onClick = {
                state.launch {
                    promoApplyAction(
                        promo.value, session, state.context, state.accountBusy, state.message, state.api, plan, state.snapshot,
                        state.devices, state.plans, state.accountIdentity, state.paymentHistory, state.promoHistory,
                        state.devicesLoaded, state.tab,
                    )
                }
            },
            enabled = !busy && promo.value.isNotBlank(),
            content = ComposableSingletons.applyPromoCodeText,
        )
    }
    // History is shown even when no plans are loaded.
    HistorySection(state.paymentHistory.value, state.promoHistory.value)
}

/** Payments and redeemed promo codes; the lists come untyped through renderNexoraApp. */
@Composable
internal fun HistorySection(payments: List<*>, promos: List<*>) {
    AiSectionTitle("Платежи и промокоды")
    // filterIsInstance keeps only entries of the expected type, so anything else in the lists is
    // silently skipped.
    val paid = payments.filterIsInstance<NexoraPaymentHistory>()
    val redeemed = promos.filterIsInstance<NexoraPromoHistory>()
    // The empty text appears only when both lists are empty.
    if (paid.isEmpty() && redeemed.isEmpty()) Column(content = ComposableSingletons.noPaymentsText)
    paid.forEach { payment ->
        Text(
            listOfNotNull(
                payment.planName ?: "Платёж",
                formatMoney(payment.amountMinor, payment.currency),
                payment.discountAmountMinor.takeIf { it > 0 }?.let { "скидка ${formatMoney(it, payment.currency)}" },
                when (payment.status.uppercase()) {
                    "PAID" -> "оплачен"
                    "PENDING" -> "ожидает оплаты"
                    else -> payment.status.lowercase()
                },
                payment.confirmedAt ?: payment.createdAt,
            ).joinToString(" · "),
            fontSize = 13.sp,
        )
    }
    redeemed.forEach { promo ->
        Text(
            listOfNotNull(
                "Промокод ${promo.name.orEmpty()}".trim(),
                promo.bonusDays?.let { "+$it дн." },
                promo.percentOff?.let { "скидка ${it.toBigDecimal().stripTrailingZeros().toPlainString()}%" },
                promo.amountOffMinor?.let { "скидка ${formatMoney(it, promo.currency)}" },
                promo.redeemedAt,
            ).joinToString(" · "),
            fontSize = 13.sp,
        )
    }
}

/**
 * Support: open the chat, run diagnostics, and show and copy a text report.
 */
@Composable
internal fun SupportScreen(state: NexoraAppState) {
    val diagnostics by DiagnosticsBus.state.collectAsState()
    val runtime by ServerRuntimeBus.state.collectAsState()
    val report = diagnostics.report
    AiPrimaryButton(
        onClick = { runCatching { openExternal(state.context, SUPPORT_TELEGRAM_URL) }.onFailure { state.message.value = "Не удалось открыть Telegram." } },
        modifier = Modifier.fillMaxWidth(),
        content = ComposableSingletons.telegramSupportContent,
    )
    ComposableSingletons.diagnosticsHeader()
    // While diagnostics run, the label changes and the action is disabled, so only one run can be
    // requested at a time.
    AiAction(
        if (diagnostics.running) "Диагностика выполняется…" else "Запустить диагностику",
        RequestDiagnosticsCallback(state.scope, state.tunnelState, state.message),
        Modifier.fillMaxWidth(),
        enabled = !diagnostics.running,
    )
    // A diagnostics error is shown next to any earlier report rather than in its place.
    diagnostics.error?.let { Text("Диагностика не завершена: $it") }
    report?.let {
        // Pass and fail counts come from the report, followed by one line per check with its
        // detail and duration.
        Text("Проверок пройдено: ${it.passed}, не пройдено: ${it.failed}", fontWeight = FontWeight.SemiBold)
        it.checks.forEach { check ->
            Text("${if (check.ok) "✓" else "✗"} ${check.name} · ${check.detail} · ${check.durationMs} мс", fontSize = 12.sp)
        }
    }
    // The report is rebuilt on every recomposition from the current state. Diagnostics counts are
    // null until a report exists.
    val reportText = SafeSupportReport.format(
        SafeSupportReportInput(
            versionName = state.versionName,
            sdkInt = Build.VERSION.SDK_INT,
            model = Build.MODEL.orEmpty(),
            deviceType = state.currentDeviceType,
            tunnelState = state.tunnelState.value.name,
            serverMode = state.serverSelection.value.mode.name,
            activeServer = runtime.activeLabel,
            routingRevision = state.policy.value.revision,
            diagnosticsPassed = report?.passed,
            diagnosticsFailed = report?.failed,
        ),
    )
    AiSectionTitle("Отчёт для поддержки")
    Text(reportText, color = NexoraMuted, fontSize = 12.sp)
    // Copies the same text that is shown above, with its own clipboard label and confirmation
    // message.
    AiAction("Скопировать отчёт", { state.copyText("NEXORA support report", reportText, "Отчёт скопирован.") }, Modifier.fillMaxWidth())
}
