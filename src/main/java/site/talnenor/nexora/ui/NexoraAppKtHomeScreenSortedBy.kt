package site.talnenor.nexora.ui

import site.talnenor.nexora.vpn.ServerNodeHealth

// Orders server nodes by their index.
public class NexoraAppKtHomeScreenSortedBy<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        // Unchecked casts mean comparing anything but ServerNodeHealth throws ClassCastException.
        return compareValues((first as ServerNodeHealth).index, (second as ServerNodeHealth).index)
    }
}
