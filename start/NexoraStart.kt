// The start: launches the real MainActivity under Robolectric (this app's Android here), with the
// host parts and against the stand-in server, writes a picture of the screen to
// target/nexora-start.png and prints the texts it shows.
// Run: mvn -q test -Dtest=NexoraStart -Dsurefire.failIfNoSpecifiedTests=false
package nexora.start

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import nexora.host.Host
import nexora.host.Screen
import nexora.stub.StandInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import site.talnenor.nexora.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class NexoraStart {
    @Test
    fun start() {
        val server = StandInServer.start()
        try {
            Host.install(RuntimeEnvironment.getApplication())
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val screen = Screen(activity)
            repeat(20) { screen.idle(100) }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/nexora-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen: target/nexora-start.png (${view.width}x${view.height})")
            screen.texts().forEach { println("  $it") }
        } finally {
            server.stop()
        }
    }
}
