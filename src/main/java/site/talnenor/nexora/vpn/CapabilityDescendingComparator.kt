/*
 * Orders capability pairs so validated networks come before unvalidated ones, ignoring each pair's
 * first element.
 */
package site.talnenor.nexora.vpn

import android.net.NetworkCapabilities
import kotlin.comparisons.compareValues

private object CapabilityDescendingComparator : Comparator<Pair<*, NetworkCapabilities>> {
        override fun compare(a: Pair<*, NetworkCapabilities>, b: Pair<*, NetworkCapabilities>): Int {
            val ai = a.second.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            val bi = b.second.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // The swapped arguments invert the Boolean order. If a is validated and b is not,
            // compareValues(false, true) is negative, so a comes first.
            return compareValues(bi, ai)
        }
    }
