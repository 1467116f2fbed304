package site.talnenor.nexora

import android.os.Looper
import nexora.host.Host
import nexora.host.Screen
import nexora.stub.StandInServer
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Runs the real MainActivity against the stand-in server, with the host parts, on a tall phone.
 * Native graphics lays text out for real, which focused text fields need.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2400dp")
abstract class AppJobTest {
    lateinit var controller: ActivityController<MainActivity>
    lateinit var screen: Screen

    @Before
    fun setUpHost() {
        Host.install(RuntimeEnvironment.getApplication())
    }

    /** Runs what a test left queued, so it cannot leak into the next test's UI. */
    @After
    fun settleLooper() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun launch(): Screen {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen = Screen(controller.get())
        return screen
    }

    /** Registers [email] through the sign-up form, then signs in; ends on the signed-in home tab. */
    fun signUpAndIn(email: String, password: String = "secret-pass-1"): Screen {
        val screen = launch()
        screen.click("Регистрация")
        screen.type("E-mail", email)
        screen.type("Пароль", password)
        screen.type("Повторите пароль", password)
        screen.click("Создать аккаунт")
        screen.waitFor("Аккаунт создан")
        // The form keeps the e-mail and password when it switches back to sign-in.
        screen.click("Вход")
        screen.click("Войти")
        screen.waitFor("Главная")
        return screen
    }

    companion object {
        lateinit var server: StandInServer.Running

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = StandInServer.start()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            server.stop()
        }
    }
}
