package site.talnenor.nexora.routing

object AppBypassPolicy {
    /**
     * The packages excluded from the tunnel: policy and user packages, trimmed, without blanks,
     * sorted. The app's own package is never excluded, so its traffic stays in the tunnel.
     */
    fun effectivePackages(
        policyPackages: Iterable<String>,
        userPackages: Iterable<String>,
        ownPackageName: String
    ): Set<String> = (policyPackages + userPackages)
        .map { it.trim() }
        .filter { it.isNotEmpty() && it != ownPackageName }
        .toSortedSet()
}
