// Host part: what an Android device gives the app and Robolectric lacks, set up only by the start
// example and the tests (never by app code): the manifest's startup provider, an AndroidKeyStore provider, an ANDROID_ID, a
// validated non-VPN network whose lookups and connections go through the JVM's own networking, an
// established TUN descriptor, the device's traffic counters, and HTTP PATCH (Android's
// HttpURLConnection sends it; the JVM's refuses it).
package nexora.host

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.provider.Settings
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.security.Security
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

object Host {
    fun install(app: Application) {
        // Android creates the manifest's content providers when the process starts.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3c2a9e81b04d17")
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        // The JVM's list of methods is a fixed array: TRACE, which the app never sends, gives its
        // place to PATCH.
        val methods = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
            .get(null) as Array<String>
        methods[methods.indexOf("TRACE").takeIf { it >= 0 } ?: return] = "PATCH"
    }
}

@Implements(Network::class)
class HostNetwork : ShadowNetwork() {
    @Implementation fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
    @Implementation fun getByName(host: String): InetAddress = InetAddress.getByName(host)
    @Implementation fun openConnection(url: URL): URLConnection = url.openConnection()
    @Implementation fun openConnection(url: URL, proxy: Proxy): URLConnection = url.openConnection(proxy)
}

/** Records the TUN settings the way the system would and hands back a descriptor. */
@Implements(VpnService.Builder::class)
class HostVpnBuilder {
    @RealObject lateinit var builder: VpnService.Builder
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()

    @Implementation fun addAddress(address: String, prefixLength: Int) = builder.also { addresses += "$address/$prefixLength" }
    @Implementation fun addRoute(address: String, prefixLength: Int) = builder.also { routes += "$address/$prefixLength" }
    @Implementation fun addDnsServer(address: String) = builder.also { dnsServers += address }
    /** Like the system, refuses a package that is not installed (NameNotFoundException). */
    @Implementation fun addDisallowedApplication(packageName: String) = builder.also {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }
    @Implementation fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("nexora-tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}

/** The machine's own byte counters, summed over its interfaces. */
@Implements(TrafficStats::class)
class HostTrafficStats {
    companion object {
        private fun total(column: Int): Long = runCatching {
            File("/proc/net/dev").readLines().drop(2).sumOf { line ->
                line.substringAfter(':').trim().split(Regex("\\s+"))[column].toLong()
            }
        }.getOrDefault(TrafficStats.UNSUPPORTED.toLong())

        @JvmStatic @Implementation fun getTotalRxBytes(): Long = total(0)
        @JvmStatic @Implementation fun getTotalTxBytes(): Long = total(8)
    }
}
