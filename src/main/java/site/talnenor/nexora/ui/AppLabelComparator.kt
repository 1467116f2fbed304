/*
 * Orders launchable apps by label, ignoring letter case by lowercasing both labels; equal labels
 * compare as 0.
 */
package site.talnenor.nexora.ui

import site.talnenor.nexora.routing.LaunchableApp

internal class AppLabelComparator : Comparator<LaunchableApp> {
    override fun compare(a: LaunchableApp, b: LaunchableApp): Int =
        compareValues(a.label.lowercase(), b.label.lowercase())
}
