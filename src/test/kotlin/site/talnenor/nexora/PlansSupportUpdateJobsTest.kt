/*
 * Drives the real app through the plans, support, settings and update flows, and calls the
 * workers, the manifest check and promoApplyAction directly. started() drains the activities
 * launched so far, so calling it first in a test discards earlier launches. posted() reads
 * notifications back as "title: text" strings. work() builds WorkerParameters on a direct
 * executor, so a CoroutineWorker's doWork runs under runBlocking on the test thread. The promo
 * test runs its own loopback HttpServer with scripted replies for each path and reads back only
 * the message state.
 */
package site.talnenor.nexora

import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import nexora.host.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import site.talnenor.nexora.account.AccountSession
import site.talnenor.nexora.account.NexoraApiClient
import site.talnenor.nexora.account.NexoraPlan
import site.talnenor.nexora.account.RenewalReminderWorker
import site.talnenor.nexora.account.SecureSessionStore
import site.talnenor.nexora.ui.Tab
import site.talnenor.nexora.ui.promoApplyAction
import site.talnenor.nexora.update.NexoraUpdateInfo
import site.talnenor.nexora.update.NexoraUpdateWorker
import site.talnenor.nexora.update.NexoraUpdater
import site.talnenor.nexora.update.UpdateManifestPolicy

class PlansSupportUpdateJobsTest : AppJobTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Robolectric's notification manager; posted() reads it back through its shadow.
     */
    private val notifications get() = app.getSystemService(NotificationManager::class.java)

    /** The activities started since the last call. */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /**
     * Opens a tab reached through the "Ещё" menu and returns the same Screen for chaining.
     */
    private fun Screen.open(tab: String) = apply { click("Ещё"); click(tab) }

    /** Runs a worker the way WorkManager would, on the caller's thread. */
    private fun work(make: (Context, WorkerParameters) -> CoroutineWorker): ListenableWorker.Result {
        // Runs each task at once on the calling thread; it serves as both the background and the
        // task executor.
        val direct = Executor(Runnable::run)
        // Empty input data and no tags. The factory creates nothing, and the progress and
        // foreground updaters throw, so any use of them fails the test.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, direct, Dispatchers.Default,
            WorkManagerTaskExecutor(direct), object : WorkerFactory() {
                override fun createWorker(c: Context, name: String, p: WorkerParameters): ListenableWorker? = null
            }, { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") },
        )
        // Returns the result of doWork as WorkManager would receive it.
        return runBlocking { make(app, params).doWork() }
    }

    /**
     * A missing title or text prints as null; an empty list means nothing was posted.
     */
    private fun posted(): List<String> = shadowOf(notifications).allNotifications.map {
        "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
    }

    @Test
    fun plansCheckoutAndPromoStayUnpaid() {
        // A freshly registered account, so its plans and promos start out unpaid.
        val screen = signUpAndIn("plans@example.org").open("Тарифы")
        screen.waitFor("Старт")
        assertTrue(screen.has("Семья") && screen.has("Год"))
        // Drains the activities started during sign-in, so later checks see only checkout
        // launches.
        started()
        screen.click("Оплатить тариф")
        screen.waitFor("Открываю безопасную страницу оплаты")
        // The pay button opens a VIEW intent on the payment host's /pay/ path.
        assertTrue(started().any { it.action == Intent.ACTION_VIEW && it.dataString!!.startsWith("https://api.service.example/pay/") })
        screen.type("Промокод", "BONUS7")
        screen.click("Применить промокод")
        screen.waitFor("Промокод активирован. Доступ действует до")
        // Reopening the tab reloads it: the applied promo appears in the history while its
        // checkout still awaits payment.
        screen.open("Тарифы").waitFor("Промокод Бонус 7 дней · +7 дн.")
        assertTrue(screen.has("ожидает оплаты"))
        screen.type("Промокод", "SALE20")
        screen.click("Применить промокод")
        screen.waitFor("Скидка применена. Открываю страницу оплаты")
        // The discount promo opens another payment page.
        assertTrue(started().any { it.action == Intent.ACTION_VIEW && it.dataString!!.contains("/pay/") })
        screen.click("Обновить тарифы и статус")
        // The predicate narrows the match to a node with discount text that also says it awaits
        // payment.
        screen.waitFor("скидка") { screen.textOf(it).contains("ожидает оплаты") }
        // No payment completed, so no paid or activated text appears anywhere.
        assertFalse(screen.texts().any { it.contains("оплачен ") || it.contains("Тариф активирован") })
    }

    @Test
    fun supportTelegramDiagnosticsAndSafeReport() {
        val screen = signUpAndIn("support@example.org").open("Поддержка")
        // Drains earlier launches, so only the Telegram intent is checked.
        started()
        screen.click("Написать в Telegram")
        // The Telegram button opens the support chat as a VIEW intent.
        assertTrue(started().any { it.action == Intent.ACTION_VIEW && it.dataString == "https://t.me/nexora_support" })
        screen.click("Запустить диагностику")
        // Waits up to 60 s for all 19 checks to report.
        screen.waitFor("Проверок пройдено: 19, не пройдено: 0", 60_000)
        screen.click("Скопировать отчёт")
        screen.waitFor("Отчёт скопирован.")
        val report = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(report, report.contains("Diagnostics: 19 passed, 0 failed") && report.contains("VPN state: DISCONNECTED"))
        // The copied report carries the counts and VPN state but neither the account e-mail nor
        // the loopback address.
        assertFalse(report.contains("support@example.org") || report.contains("127.0.0.1"))
    }

    @Test
    fun updateCheckRefusesTheUnsignedApk() {
        val screen = signUpAndIn("update@example.org").open("Настройки")
        started()
        screen.click("Проверить обновления")
        screen.waitFor("Файл обновления скачан, но не прошёл проверку безопасности", 60_000)
        // The download reached 100% before verification refused the file.
        assertTrue(screen.has("Загружено 100%"))
        // The SHA-256 matched; the identity check refuses it: unsigned, Android reads no signing certificate.
        val updater = NexoraUpdater(app)
        // Called directly, checkForUpdate offers the same update, and downloadAndVerify fails with
        // the parse message.
        val info = runBlocking { updater.checkForUpdate() }!!
        assertEquals("Android cannot parse update APK", runCatching { runBlocking { updater.downloadAndVerify(info) } }.exceptionOrNull()?.message)
        // The background worker refuses it too: it retries later and posts nothing.
        assertEquals(ListenableWorker.Result.retry(), work(::NexoraUpdateWorker))
        assertTrue(posted().isEmpty())
        // It also opens no unknown-sources settings screen and leaves no package installer
        // session.
        assertFalse(started().any { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES })
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun renewalReminderFollowsAccess() {
        // Clears notifications, runs the reminder worker, which must succeed, and returns what it
        // posted.
        fun remind(): List<String> {
            notifications.cancelAll()
            assertEquals(ListenableWorker.Result.success(), work(::RenewalReminderWorker))
            return posted()
        }
        // Signed out, the worker posts nothing.
        assertTrue(remind().isEmpty())
        val screen = launch()
        screen.type("E-mail", "expiring@nexora.example")
        screen.type("Пароль", "nexora-demo")
        screen.click("Войти")
        screen.waitFor("Главная")
        // An account with two days left gets the expiring reminder.
        assertEquals(listOf("Доступ NEXORA скоро закончится: Осталось дней: 2. Продлите тариф в приложении."), remind())
        val store = SecureSessionStore(app)
        // Saving a session directly switches the account the worker reads, without going through
        // the UI.
        store.save(NexoraApiClient().login("expired@nexora.example", "nexora-demo"))
        assertEquals(listOf("Доступ NEXORA закончился: Продлите тариф, чтобы снова подключиться."), remind())
        store.save(NexoraApiClient().login("demo@nexora.example", "nexora-demo"))
        // The demo account's active access gets no reminder.
        assertTrue(remind().isEmpty())
    }

    @Test
    fun updateManifestPolicyTakesOnlyNewerOwnApks() {
        // A 64-character lowercase hex digest.
        val sha = "0123456789abcdef".repeat(4)
        val url = "https://updates-host.example/downloads/nexora.apk"
        // The defaults describe a valid manifest against installed version code 41, with the
        // download under the allowed prefix.
        fun check(pkg: String = "site.talnenor.nexora", code: Int = 42, apk: String = url, hash: String = sha, size: Long = 9L) =
            UpdateManifestPolicy.validate("site.talnenor.nexora", 41, pkg, code, "1.42", apk, hash, size, "https://updates-host.example/downloads/")
        assertEquals(NexoraUpdateInfo(42, "1.42", url, sha, 9L), check())
        // A version code not above the installed 41 is not an update and yields null rather than
        // an error.
        assertNull(check(code = 41))
        assertNull(check(code = 7))
        // A foreign package, a host that only begins like the allowed one, plain http, an
        // uppercase or short hash, and a zero size each throw IllegalArgumentException.
        listOf(
            { check(pkg = "site.other.app") },
            { check(apk = "https://updates-host.example.evil/downloads/nexora.apk") },
            { check(apk = "http://updates-host.example/downloads/nexora.apk") },
            { check(hash = sha.uppercase()) },
            { check(hash = sha.drop(1)) },
            { check(size = 0L) },
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
    }

    /** A promo the API rejects, and the paid-checkout fallback that fails or gives no payment page. */
    @Test
    fun promoErrorsShowTheirMessages() {
        // Scripted status and body for each request path; getValue throws for a path with no
        // reply.
        val replies = mutableMapOf<String, Pair<Int, String>>()
        // Thread-safe, because the server's handler thread appends while the test thread reads and
        // clears.
        val asked = java.util.concurrent.CopyOnWriteArrayList<String>()
        val api = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                asked += ex.requestURI.path
                val (code, body) = replies.getValue(ex.requestURI.path)
                ex.sendResponseHeaders(code, 0)
                ex.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        // The action reports through this state, the only one read back.
        val message = mutableStateOf<String?>(null)
        // Sets the promo reply, and the checkout reply when one is given, then clears the request
        // log. It then runs the action with a padded lowercase code for the start plan.
        fun apply(promo: Pair<Int, String>, checkout: Pair<Int, String>?): String? {
            replies["/v1/account/promo"] = promo
            checkout?.let { replies["/v1/account/checkout"] = it }
            asked.clear()
            runBlocking {
                promoApplyAction(
                    " sale20 ", AccountSession("x@example.org", "s=1", "t"), app, mutableStateOf(false), message,
                    NexoraApiClient("http://127.0.0.1:${api.address.port}"), NexoraPlan("plan-start", "START_30", "Старт", 2, 30, null, 19_900L, "RUB"),
                    mutableStateOf(null), mutableStateOf(emptyList()), mutableStateOf(emptyList()), mutableStateOf(null),
                    mutableStateOf(emptyList()), mutableStateOf(emptyList()), mutableStateOf(false), mutableStateOf(Tab.PLANS),
                )
            }
            return message.value
        }
        try {
            // A redeemed promo gives the invalid-promo text and stops before checkout.
            assertEquals("Промокод не подошёл, уже использован или срок его действия закончился.", apply(409 to """{"detail":"Promo code has already been redeemed"}""", null))
            assertEquals(listOf("/v1/account/promo"), asked)
            // A 402 promo reply sends the action on to paid checkout.
            val paidOnly = 402 to """{"detail":"Promo code requires paid checkout"}"""
            // A checkout that fails with 503 shows the payment-unavailable text.
            assertEquals("Оплата временно недоступна. Попробуйте позже.", apply(paidOnly, 503 to """{"detail":"Billing is down"}"""))
            // A pending checkout with no payment page reports pending. Both endpoints were called,
            // and no browser was opened.
            assertEquals(
                "Скидка применена. Платёж ожидает подтверждения.",
                apply(paidOnly, 200 to """{"id":"pay_1","status":"PENDING","amount_minor":15920,"currency":"RUB"}"""),
            )
            assertEquals(listOf("/v1/account/promo", "/v1/account/checkout"), asked)
            assertTrue(started().none { it.action == Intent.ACTION_VIEW })
        } finally {
            // Stopping with delay 0 frees the port even when an assertion failed.
            api.stop(0)
        }
    }
}
