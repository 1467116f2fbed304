package site.talnenor.nexora

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.text.AnnotatedString
import nexora.host.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import site.talnenor.nexora.account.ApiError
import site.talnenor.nexora.account.NexoraApiClient
import site.talnenor.nexora.account.SecureSessionStore

class AccountJobsTest : AppJobTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun clip() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    private fun openAccount() {
        screen.click("Ещё")
        screen.click("Аккаунт")
    }

    /**
     * Starts the activity anew. Signed in, the start animates without end, so setup()'s idle would run
     * frames forever: from here on frames follow the clock.
     */
    private fun relaunch(): Screen {
        controller.pause().stop().destroy()
        ShadowChoreographer.setPaused(true)
        return launch()
    }

    /** Starts the app and signs in to the demo account. */
    private fun signInDemo(): Screen = launch().apply {
        type("E-mail", "demo@nexora.example")
        type("Пароль", "nexora-demo")
        click("Войти")
    }

    /** The latest dialog's node with [text] and [key], polled: a dialog is a window Screen does not walk. */
    private fun <T> inDialog(text: String, key: SemanticsPropertyKey<T>): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            screen.idle()
            val roots = mutableListOf<ViewRootForTest>()
            fun collect(view: View) {
                if (view is ViewRootForTest) roots += view
                if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
            }
            ShadowDialog.getLatestDialog()?.window?.decorView?.let(::collect)
            roots.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
                .lastOrNull { screen.textOf(it).contains(text) && key in it.config }?.let { return it.config[key] }
            check(System.currentTimeMillis() < end) { "'$text' not in a dialog" }
            Thread.sleep(25)
        }
    }

    /** The start shows sign-in; differing passwords are refused; register (with a Telegram code), sign in. */
    @Test
    fun registerThenSignInShowsHome() {
        val screen = launch()
        assertTrue(screen.has("Войти") && screen.has("Забыли пароль?") && !screen.has("Главная"))
        screen.click("Регистрация")
        screen.type("E-mail", "anna@example.org")
        screen.type("Пароль", "secret-pass-1")
        screen.type("Повторите пароль", "secret-pass-2")
        screen.click("Создать аккаунт")
        screen.waitFor("Пароли не совпадают.")
        screen.type("Повторите пароль", "secret-pass-1")
        screen.type("Код привязки", "NX-1A2B3C")
        screen.click("Создать аккаунт")
        screen.waitFor("Аккаунт создан")
        screen.click("Вход")
        screen.click("Войти")
        screen.waitFor("Главная")
        openAccount()
        screen.waitFor("Telegram привязан")
    }

    /** A wrong password shows the sign-in error; the session then survives a restart. */
    @Test
    fun signInErrorThenSessionSurvivesRestart() {
        val screen = launch()
        screen.type("E-mail", "demo@nexora.example")
        screen.type("Пароль", "wrong-password")
        screen.click("Войти")
        screen.waitFor("Проверьте почту, пароль и состояние учётной записи")
        screen.type("Пароль", "nexora-demo")
        screen.click("Войти")
        screen.waitFor("Главная")
        val again = relaunch()
        again.click("Устройства")
        again.waitFor("Планшет (свободный слот)")
        assertFalse(again.has("Забыли пароль?"))
    }

    /** Confirmation e-mail again and password reset signed out, then confirmation again from the account screen. */
    @Test
    fun resetAndConfirmationMailSignedOutAndIn() {
        val email = "boris@example.org"
        val screen = launch()
        screen.click("Регистрация")
        screen.type("E-mail", email)
        screen.type("Пароль", "secret-pass-1")
        screen.type("Повторите пароль", "secret-pass-1")
        screen.click("Создать аккаунт")
        screen.waitFor("Аккаунт создан")
        screen.click("Отправить письмо подтверждения ещё раз")
        screen.waitFor("Письмо подтверждения отправлено повторно.")
        screen.click("Забыли пароль?")
        screen.waitFor("письмо для сброса пароля отправлено")
        screen.click("Вход")
        screen.click("Войти")
        openAccount()
        screen.click("Отправить письмо подтверждения ещё раз")
        screen.waitFor("Письмо подтверждения отправлено повторно.")
        // Verification, verification, reset, verification.
        assertEquals(listOf(true, true, false, true), server.mail(email).map { "verify-email" in it })
    }

    /** The account screen and tabs show the demo account's summary, identity, devices, plans and history. */
    @Test
    fun accountOverviewShowsApiData() {
        val screen = signInDemo()
        openAccount()
        screen.waitFor("Telegram привязан · @nexora_demo")
        val texts = screen.texts()
        for (shown in listOf("Старт", "Активен", "30", "demo@nexora.example", "E-mail подтверждён", "Платежей и применённых промокодов пока нет.")) {
            assertTrue(shown, shown in texts)
        }
        assertTrue(texts.any { it.endsWith("без лимита") })
        screen.click("Устройства")
        screen.waitFor("Планшет (свободный слот)")
        screen.click("Ещё")
        screen.click("Тарифы")
        screen.waitFor("Семья")
    }

    /** Create a named slot, the plan's limit, rename, QR, copy key, share, revoke. */
    @Test
    fun deviceSlotActions() {
        // Something on the device takes a shared text.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_SEND).setType("text/plain"),
            ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "org.example.share"; name = "ShareActivity"; applicationInfo = ApplicationInfo().apply { packageName = "org.example.share" } }
            },
        )
        // The demo account holds one free slot of its plan's two.
        val screen = signInDemo()
        screen.click("Устройства")
        screen.type("Название устройства", "Телефон Анны")
        screen.click("Создать устройство")
        screen.waitFor("Устройство готово: Телефон Анны")
        screen.click("Устройства")
        screen.waitFor("Слоты: 2 из 2")
        screen.click("Создать устройство")
        screen.waitFor("Достигнут лимит устройств")
        // The new slot's row is the last one: its buttons are the last matches.
        screen.click("Переименовать")
        inDialog("Название устройства", SemanticsActions.SetText).action!!(AnnotatedString("Рабочий телефон"))
        inDialog("Сохранить", SemanticsActions.OnClick).action!!()
        screen.waitFor("Рабочий телефон")
        screen.click("QR")
        inDialog("QR-код профиля", SemanticsProperties.ContentDescription)
        inDialog("Закрыть", SemanticsActions.OnClick).action!!()
        screen.click("Скопировать ключ")
        screen.waitFor("Ключ скопирован.")
        assertTrue(clip().startsWith("https://sub.service.example/sub/"))
        screen.click("Поделиться профилем")
        screen.waitFor("Выберите, куда отправить профиль.")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(clip(), chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        screen.click("Отозвать")
        inDialog("Отозвать", SemanticsActions.OnClick).action!!()
        screen.waitFor("Устройство отозвано.")
        screen.waitFor("Слоты: 1 из 2")
    }

    /** Telegram link code copied; sign out ends the server session, stops the VPN, wipes local data. */
    @Test
    fun telegramCodeCopiedThenSignOutWipes() {
        signUpAndIn("clara@example.org")
        openAccount()
        screen.click("Скопировать код привязки Telegram")
        screen.waitFor("Код привязки Telegram скопирован.")
        assertTrue(clip().startsWith("NX-") && screen.has("Код: ${clip()}"))
        val session = SecureSessionStore(app).load()!!
        screen.click("Выйти из аккаунта")
        screen.waitFor("Забыли пароль?")
        assertThrows(ApiError::class.java) { NexoraApiClient().accountSnapshot(session) }
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.action == "site.talnenor.nexora.action.DISCONNECT" })
        assertNull(SecureSessionStore(app).load())
        relaunch().waitFor("Забыли пароль?")
    }
}
