/*
 * Sorts node health by ascending latency. A null latency counts as Long.MAX_VALUE, so failed
 * probes sort last.
 */
package site.talnenor.nexora.vpn

import kotlin.comparisons.compareValues

private object LatencyAscendingComparator : Comparator<ServerNodeHealth> {
    override fun compare(a: ServerNodeHealth, b: ServerNodeHealth): Int {
        val av = a.latencyMs ?: Long.MAX_VALUE
        val bv = b.latencyMs ?: Long.MAX_VALUE
        return compareValues(av, bv)
    }
}
