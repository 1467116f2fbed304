/*
 * Holds the user's own direct and proxy domains and bypassed app packages, and refuses any domain
 * listed as both direct and proxy.
 */
package site.talnenor.nexora.routing

data class UserRoutingOverrides(
    val directDomains: Set<String> = emptySet(),
    val proxyDomains: Set<String> = emptySet(),
    val bypassPackages: Set<String> = emptySet()
) {
    /**
     * The constructor checks the sets exactly as given. normalized repeats the check after
     * DomainRule normalization, so entries that only match once normalized are also rejected.
     */
    init {
        require(directDomains.intersect(proxyDomains).isEmpty()) {
            "A user domain cannot be both DIRECT and PROXY"
        }
    }

    companion object {
        fun normalized(
            directDomains: Iterable<String> = emptyList(),
            proxyDomains: Iterable<String> = emptyList(),
            bypassPackages: Iterable<String> = emptyList()
        ): UserRoutingOverrides {
            val direct = DomainRule.normalizedSet(directDomains)
            val proxy = DomainRule.normalizedSet(proxyDomains)
            require(direct.intersect(proxy).isEmpty()) {
                "A user domain cannot be both DIRECT and PROXY"
            }
            // Package names are trimmed, blanks are dropped and duplicates merge in a sorted set,
            // so " a " and "a" yield one entry.
            return UserRoutingOverrides(
                directDomains = direct,
                proxyDomains = proxy,
                bypassPackages = bypassPackages.map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .toSortedSet()
            )
        }
    }
}
