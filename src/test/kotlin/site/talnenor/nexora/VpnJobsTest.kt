/*
 * Robolectric UI tests that drive the app through the Screen helpers of AppJobTest, from sign-up
 * to VPN connect, server choice, routing screens, boot restore and failure recovery. Service
 * starts requested by the app are queued by Robolectric; deliver pops each one and runs it on a
 * single NexoraVpnService controller, as Android would. Results are read from the screen, the
 * foreground notification, LibXray.runningConfig, the stores and the process-wide VpnStateBus and
 * ServerRuntimeBus. A frame loop posted before each test makes Compose lay out, and teardown stops
 * the loop, the activity and the service, then resets both buses so state does not leak into the
 * next test.
 */
package site.talnenor.nexora

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import libXray.LibXray
import nexora.host.Screen
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import site.talnenor.nexora.account.DeviceBindingStore
import site.talnenor.nexora.account.SecureSessionStore
import site.talnenor.nexora.routing.RoutingPolicyStore
import site.talnenor.nexora.routing.UserRoutingOverridesStore
import site.talnenor.nexora.vpn.NexoraBootReceiver
import site.talnenor.nexora.vpn.NexoraVpnService
import site.talnenor.nexora.vpn.ServerMode
import site.talnenor.nexora.vpn.ServerRuntimeBus
import site.talnenor.nexora.vpn.ServerSelection
import site.talnenor.nexora.vpn.ServerSelectionStore
import site.talnenor.nexora.vpn.TunnelRequestStore
import site.talnenor.nexora.vpn.TunnelState
import site.talnenor.nexora.vpn.VpnConnectionStore
import site.talnenor.nexora.vpn.VpnStateBus

/** The VPN, its servers and map, routing, exceptions, apps, traffic and boot restore, then the service's AUTO choice and retry, and a disconnect mid-attempt. */
class VpnJobsTest : AppJobTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Stays null until the first delivered start. Later starts reuse this controller, so one
     * service instance receives every command.
     */
    private var service: ServiceController<NexoraVpnService>? = null
    /**
     * Incremented before each startCommand, so every delivered start has a new start id.
     */
    private var startId = 0
    private val display = Handler(Looper.getMainLooper())

    /**
     * What a device's display does and Robolectric leaves out: a draw pass each frame, in which
     * Compose measures and lays out (and so composes lazy lists and BoxWithConstraints content).
     * Animations are off, as in the system setting: Robolectric runs the next frame at once, so an
     * endless animation would never let the looper idle.
     */
    @Before
    fun runDisplay() {
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        display.post(object : Runnable {
            override fun run() {
                // A failure reading the activity's window is swallowed and that window skipped for
                // this frame. The latest dialog is included so dialog content also lays out, which
                // clickInDialog relies on.
                val windows = listOfNotNull(runCatching { controller.get().window }.getOrNull(), ShadowDialog.getLatestDialog()?.window)
                windows.flatMap { roots(it.decorView) }.forEach { it.measureAndLayoutForTest() }
                // Reposts itself every 16 ms until stopAll removes it.
                display.postDelayed(this, 16)
            }
        })
    }

    /**
     * Depth-first: the view itself if it is a Compose root, then every root found among its
     * children, so nested Compose views are reached.
     */
    private fun roots(view: View): List<ViewRootForTest> = listOfNotNull(view as? ViewRootForTest) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { roots(group.getChildAt(it)) } } ?: emptyList())

    /** Ends the activity and the service, and clears the process-wide buses they publish to. */
    @After
    fun stopAll() {
        // The frame loop goes first so that no frame runs against an activity being destroyed.
        display.removeCallbacksAndMessages(null)
        controller.pause().stop().destroy()
        service?.destroy()
        VpnStateBus.update(TunnelState.DISCONNECTED)
        ServerRuntimeBus.clear()
    }

    /** Polls [value] while the looper runs until it gives non-null. */
    private fun <T : Any> Screen.until(what: String, value: () -> T?): T {
        // Gives up after 20 s, listing the screen's texts in the failure message.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // The value is checked before idling, so one that is already present returns without
            // running the looper.
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "no $what; screen: ${texts()}" }
            // idle runs queued main-thread work. The sleep gives background threads time to
            // publish.
            idle()
            Thread.sleep(25)
        }
    }

    /** Runs the next service start the app asked for in NexoraVpnService, as Android would. */
    private fun deliver(screen: Screen): Intent {
        // nextStartedService removes the intent from Robolectric's queue, so each start is
        // delivered once.
        val intent = screen.until("service start") { shadowOf(app).nextStartedService }
        // The first delivery builds and creates the service. Later ones hand the new intent to the
        // same instance.
        service = service?.withIntent(intent)?.startCommand(0, ++startId)
            ?: Robolectric.buildService(NexoraVpnService::class.java, intent).create().startCommand(0, ++startId)
        return intent
    }

    /** Waits until the service's foreground notification reads [text]. */
    private fun Screen.notice(text: String) = until("notice '$text'") {
        // takeIf yields null until the text matches exactly, which keeps until polling.
        service?.let { shadowOf(it.get()).lastForegroundNotification }?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.takeIf { it == text }
    }

    /** Signs up and creates this phone's device slot; ends on the home tab. */
    private fun withDevice(email: String): Screen = signUpAndIn(email).apply {
        click("Устройства")
        // The account still loads after sign-in; the button is disabled until then.
        waitFor("Создать устройство") { SemanticsProperties.Disabled !in it.config }
        click("Создать устройство")
        waitFor("Устройство готово")
        waitFor("Примерно по IP")
    }

    /** With VPN consent held, connects and waits for CONNECTED. */
    private fun connected(email: String): Screen = withDevice(email).apply {
        // A null prepare result means VpnService.prepare reports consent already held, so
        // connecting starts the service without a consent screen.
        ShadowVpnService.setPrepareResult(null)
        click("Подключить")
        deliver(this)
        waitFor("Подключено")
    }

    /**
     * Secondary tabs are reached through the "Ещё" menu.
     */
    private fun Screen.open(tab: String) = apply { click("Ещё"); click(tab) }

    /** Clicks [text] in the latest dialog, whose window is not the activity's. */
    private fun clickInDialog(screen: Screen, text: String) {
        // Searches the merged semantics nodes of the dialog's roots and takes the last clickable
        // node whose text contains text. Its OnClick action is invoked directly, and last throws
        // if no such node exists.
        roots(ShadowDialog.getLatestDialog().window!!.decorView).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
            .last { screen.textOf(it).contains(text) && it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        screen.idle()
    }

    @Test
    fun connectAfterConsentShowsNodeAndDisconnects() {
        val screen = withDevice("connect@example.org")
        screen.click("Подключить")
        // Android asks for consent first; the user allows it.
        val activity = shadowOf(controller.get())
        // The consent request the activity launched. Consent is granted before the result returns,
        // so the service sees it held.
        val consent = activity.nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null)
        activity.receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(NexoraVpnService.ACTION_CONNECT, deliver(screen).action)
        screen.waitFor("Подключено")
        val label = ServerRuntimeBus.state.value.activeLabel!!
        // Either node may win the AUTO choice, so both labels are accepted.
        assertTrue(label, label == "NL · Amsterdam" || label == "DE · Frankfurt")
        assertTrue(screen.has(label) && screen.has("Отключить"))
        val config = LibXray.runningConfig!!
        val outbounds = config.getJSONArray("outbounds")
        // Outbounds in this order: a vless node, a trojan node, then freedom and blackhole.
        assertEquals(listOf("vless", "trojan", "freedom", "blackhole"), (0 until outbounds.length()).map { outbounds.getJSONObject(it).getString("protocol") })
        // The service makes the AUTO choice itself and pins the core to that node.
        val rules = config.getJSONObject("routing").getJSONArray("rules")
        // The last routing rule names the chosen node: index 0 is "proxy" and the other node is
        // "standby-1".
        val tag = if (ServerRuntimeBus.state.value.activeIndex == 0) "proxy" else "standby-1"
        assertEquals(tag, rules.getJSONObject(rules.length() - 1).getString("outboundTag"))
        screen.notice("Подключено · AUTO · $label")

        screen.click("Отключить")
        assertEquals(NexoraVpnService.ACTION_DISCONNECT, deliver(screen).action)
        screen.waitFor("Отключено")
        screen.waitFor("Подключить")
        // After disconnect the core config is gone, foreground is stopped and the desired state is
        // cleared, so boot will not restore it.
        assertNull(LibXray.runningConfig)
        assertTrue(shadowOf(service!!.get()).isForegroundStopped)
        assertFalse(VpnConnectionStore(app).desiredConnected())
    }

    @Test
    fun serversChoiceReconnectsAndMapShowsPins() {
        val screen = connected("servers@example.org").apply { click("Серверы") }
        // The row must show "Доступен · " first, meaning probes finished, before a server is
        // chosen.
        screen.waitFor("NL · Amsterdam") { screen.textOf(it).contains("Доступен · ") }
        assertTrue(screen.has("DE · Frankfurt"))
        screen.click("DE · Frankfurt")
        assertEquals(ServerSelection(ServerMode.MANUAL, 1), ServerSelectionStore(app).load())
        // Choosing a server while connected produces a disconnect start followed by a connect
        // start, in that order.
        assertEquals(NexoraVpnService.ACTION_DISCONNECT, deliver(screen).action)
        assertEquals(NexoraVpnService.ACTION_CONNECT, deliver(screen).action)
        screen.waitFor("DE · Frankfurt") { screen.textOf(it).contains("активен") }
        assertEquals("DE · Frankfurt", ServerRuntimeBus.state.value.activeLabel)
        val rules = LibXray.runningConfig!!.getJSONObject("routing").getJSONArray("rules")
        // Index 1 maps to "standby-1", matching the rule in the first test.
        assertEquals("standby-1", rules.getJSONObject(rules.length() - 1).getString("outboundTag"))
        // Map locations: the client by IP (the stand-in ipapi.co places loopback in Moscow), the server by its label.
        screen.waitFor("Город клиента: Moscow")
        assertTrue(screen.has("Город сервера: Франкфурт"))
        // The map starts fitted to the route. Zooming in switches it to manual, and the button
        // restores route fitting.
        screen.waitFor("масштаб по маршруту")
        screen.click("Увеличить карту")
        screen.waitFor("масштаб вручную")
        screen.click("Масштаб по маршруту")
        screen.waitFor("масштаб по маршруту")
    }

    @Test
    fun routingPolicyRefreshShowsRevision() {
        val screen = signUpAndIn("routing@example.org").open("Маршрутизация")
        screen.click("Обновить политику Smart-RU")
        screen.waitFor("Политика Smart-RU обновлена · ревизия 7")
        assertTrue(screen.has("4 напрямую · 3 через VPN"))
        // The screen's revision and the stored policy's revision agree.
        assertEquals(7, RoutingPolicyStore(app).load().revision)
    }

    @Test
    fun exceptionsAddDeleteAndReset() {
        val screen = signUpAndIn("exceptions@example.org").open("Исключения")
        val store = UserRoutingOverridesStore(app)
        screen.type("Сайт или домен", "https://example.com/page")
        screen.click("Всегда напрямую")
        screen.waitFor("Исключения сохранены.")
        screen.type("Сайт или домен", "youtube.com")
        screen.click("Через LUMERA")
        screen.idle()
        assertEquals(setOf("example.com") to setOf("youtube.com"), store.load().let { it.directDomains to it.proxyDomains })
        assertTrue(screen.texts().containsAll(listOf("example.com", "напрямую", "youtube.com", "через VPN")))
        screen.click("Удалить") // the last row: youtube.com
        assertEquals(setOf("example.com") to emptySet<String>(), store.load().let { it.directDomains to it.proxyDomains })
        screen.click("Сбросить мои исключения")
        // Reset asks for confirmation in a dialog.
        clickInDialog(screen, "Сбросить")
        assertTrue(store.load().directDomains.isEmpty())
        assertFalse(screen.texts().contains("example.com"))
    }

    @Test
    fun appsListSearchBypassAndRemove() {
        val packages = shadowOf(app.packageManager)
        // Each fake app gets a launcher activity and an icon, so it is listed.
        listOf("ru.bank.plus" to "Банк Плюс", "org.notes" to "Заметки").forEach { (name, label) ->
            val application = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label }
            packages.installPackage(PackageInfo().apply { packageName = name; applicationInfo = application })
            packages.setApplicationIcon(name, ColorDrawable(0xFF3366FF.toInt()))
            packages.addResolveInfoForIntent(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = name; this.name = "$name.Main"; applicationInfo = application } },
            )
        }
        val screen = signUpAndIn("apps@example.org").open("Приложения")
        screen.waitFor("Банк Плюс")
        assertTrue(screen.has("Заметки"))
        // The lower-case query "банк" matches "Банк Плюс" and hides "Заметки", so search ignores
        // case.
        screen.type("Найти приложение", "банк")
        assertFalse(screen.has("Заметки"))
        screen.click("Исключить")
        assertEquals(setOf("ru.bank.plus"), UserRoutingOverridesStore(app).load().bypassPackages)
        screen.click("Удалить")
        assertTrue(UserRoutingOverridesStore(app).load().bypassPackages.isEmpty())
        screen.waitFor("Исключить")
    }

    @Test
    fun trafficShowsDeviceRatesAndAccountUse() {
        val screen = signUpAndIn("traffic@example.org")
        screen.click("Трафик")
        screen.waitFor("Мбит/с")
        // Device rates are shown, not the message about missing traffic counters.
        assertFalse(screen.has("Android не предоставляет счётчики трафика."))
        screen.waitFor("из 10.00 ГБ")
    }

    @Test
    fun bootRestoresOnlyWithConsentSessionAndDevice() {
        withDevice("boot@example.org")
        val email = SecureSessionStore(app).load()!!.email
        assertTrue(DeviceBindingStore(app).load(email) != null)
        VpnConnectionStore(app).setDesiredConnected(true)
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // The session and device exist and the connection is wanted, yet without consent no
        // service is started.
        NexoraBootReceiver().onReceive(app, boot) // consent not held yet
        assertNull(shadowOf(app).nextStartedService)
        ShadowVpnService.setPrepareResult(null)
        NexoraBootReceiver().onReceive(app, boot)
        assertEquals(NexoraVpnService.ACTION_CONNECT, shadowOf(app).nextStartedService?.action)
        // With consent held but the connection no longer wanted, boot again starts nothing.
        VpnConnectionStore(app).setDesiredConnected(false)
        NexoraBootReceiver().onReceive(app, boot)
        assertNull(shadowOf(app).nextStartedService)
    }

    /**
     * The service's own AUTO choice passes over a node that does not answer; a start that fails
     * shows why, backs off and then retries with the slot's profile fetched anew from the server.
     */
    @Test
    fun autoSkipsDeadNodeAndFailedStartRecoversFromServer() {
        val screen = withDevice("auto@example.org")
        // Stores the links for the service before starting it, then delivers the start.
        fun start(action: String, links: String? = null) {
            links?.let(TunnelRequestStore::put)
            app.startService(Intent(app, NexoraVpnService::class.java).setAction(action))
            deliver(screen)
        }
        // The port comes from a socket opened and closed at once, so nothing listens there.
        val dead = "vless://5f3c2a9e-81b0-4d17-9a3e-1c2b3d4e5f60@127.0.0.1:${ServerSocket(0).run { close(); localPort }}?security=tls#Dead"
        // This socket stays open until connected, so probes to the Live node succeed.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { live ->
            start(NexoraVpnService.ACTION_CONNECT, "$dead\ntrojan://secret@127.0.0.1:${live.localPort}?security=tls#Live")
            screen.waitFor("Подключено")
        }
        assertEquals("Live", ServerRuntimeBus.state.value.activeLabel)
        // Reachability is listed in link order: Dead, then Live.
        assertEquals(listOf(false, true), ServerRuntimeBus.state.value.nodes.map { it.reachable })
        start(NexoraVpnService.ACTION_DISCONNECT)
        screen.until("teardown") { shadowOf(service!!.get()).isForegroundStopped.takeIf { it } }

        // Only the dead link is offered. AUTO fails, shows why and announces a reconnect, and the
        // retry succeeds with a config naming node-de.service.example.
        start(NexoraVpnService.ACTION_CONNECT, dead)
        screen.waitFor("AUTO: сейчас не отвечает ни один сервер NEXORA.")
        screen.notice("Переподключение…")
        screen.waitFor("Подключено")
        screen.notice("Подключено · AUTO · ${ServerRuntimeBus.state.value.activeLabel}")
        assertTrue(LibXray.runningConfig.toString().contains("node-de.service.example"))
    }

    /**
     * A disconnect that comes while an attempt has probed its nodes and is bringing the tunnel up
     * ends that attempt: no core, no TUN, and no retry or "reconnecting" state after DISCONNECTED.
     */
    @Test
    fun disconnectDuringAttemptLeavesNothingRunning() {
        val screen = withDevice("cancel@example.org")
        val probed = CountDownLatch(1)
        val resume = CountDownLatch(1)
        val errors = ConcurrentLinkedQueue<String>()
        // Unconfined collectors run inside the publisher: the first snapshot with probed nodes
        // holds the service's attempt right after its probes until the user has disconnected.
        val watch = CoroutineScope(Dispatchers.Unconfined)
        // Dispatchers.Unconfined runs this collector on the publishing thread. The first snapshot
        // with nodes counts down probed and then blocks that thread on resume, and the count check
        // limits this to once.
        watch.launch { ServerRuntimeBus.state.collect { if (it.nodes.isNotEmpty() && probed.count > 0) { probed.countDown(); resume.await() } } }
        // Collects every non-null error published during the test.
        watch.launch { VpnStateBus.error.collect { it?.let(errors::add) } }
        ShadowVpnService.setPrepareResult(null)
        screen.click("Подключить")
        deliver(screen)
        // The attempt is now held just after its probes.
        screen.until("probes") { probed.takeIf { it.count == 0L } }
        screen.click("Отключить")
        assertEquals(NexoraVpnService.ACTION_DISCONNECT, deliver(screen).action)
        // Lets the disconnect be handled while the attempt is still held.
        repeat(12) { screen.idle(); Thread.sleep(25) }
        // Releases the attempt, which must then see that the user disconnected.
        resume.countDown()
        screen.until("teardown") { shadowOf(service!!.get()).isForegroundStopped.takeIf { it } }
        // Extra rounds give a wrongly scheduled retry time to show up before the checks.
        repeat(20) { screen.idle(); Thread.sleep(25) }
        // Collectors stop before the assertions, so the error list is final.
        watch.cancel()
        assertNull(LibXray.runningConfig)
        assertEquals(TunnelState.DISCONNECTED, VpnStateBus.state.value)
        assertTrue(shadowOf(service!!.get()).isForegroundStopped)
        // No error was published at any point, including during the interrupted attempt.
        assertEquals(emptyList<String>(), errors.toList())
        assertTrue(screen.has("Подключить"))
    }
}
