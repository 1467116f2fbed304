/*
 * Wraps another app comparator and breaks its ties by package name, so apps with equal labels
 * still get a deterministic order.
 */
package site.talnenor.nexora.ui

import site.talnenor.nexora.routing.LaunchableApp

internal class ThenByPackageNameComparator(
    private val primary: Comparator<LaunchableApp>
) : Comparator<LaunchableApp> {
    override fun compare(a: LaunchableApp, b: LaunchableApp): Int =
        primary.compare(a, b).takeIf { it != 0 }
            ?: compareValues(a.packageName, b.packageName)
}
