/*
 * Sorts ServerNodeHealth entries in ascending order of index, using Kotlin's compareValues to
 * compare the two values.
 */
package site.talnenor.nexora.ui

import site.talnenor.nexora.vpn.ServerNodeHealth

// Orders server nodes by their index.
public class ServerNodeHealthComparator : Comparator<ServerNodeHealth> {
    override fun compare(first: ServerNodeHealth, second: ServerNodeHealth): Int {
        return compareValues(first.index, second.index)
    }
}
