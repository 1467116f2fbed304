/*
 * Orders subscription nodes by ascending index.
 */
package site.talnenor.nexora.ui

import java.util.Comparator

import site.talnenor.nexora.vpn.SubscriptionNode

internal class SubscriptionNodeComparator : Comparator<SubscriptionNode> {
    /**
     * Equal indices compare as zero, so a stable sort keeps those nodes in input order.
     */
    override fun compare(a: SubscriptionNode, b: SubscriptionNode): Int = compareValues(a.index, b.index)
}
