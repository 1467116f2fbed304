/*
 * Wraps a primary comparator and breaks its ties by putting Wi-Fi networks before networks without
 * a Wi-Fi transport.
 */
package site.talnenor.nexora.vpn

import android.net.NetworkCapabilities
import kotlin.comparisons.compareValues

private class TransportDescendingComparator<T>(
        private val primary: Comparator<Pair<T, NetworkCapabilities>>
    ) : Comparator<Pair<T, NetworkCapabilities>> {
        override fun compare(
            a: Pair<T, NetworkCapabilities>,
            b: Pair<T, NetworkCapabilities>
        ): Int {
            val cap = primary.compare(a, b)
            if (cap != 0) return cap
            val aw = a.second.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            val bw = b.second.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            // The arguments are swapped so true sorts first. If only b is on Wi-Fi,
            // compareValues(true, false) is positive, which puts b first.
            return compareValues(bw, aw)
        }
    }
