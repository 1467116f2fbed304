package site.talnenor.nexora.routing

/**
 * The Smart-RU routing policy served by the account API. Domains are kept as given; they are
 * normalized where they are compiled.
 */
data class RoutingPolicy(
    val revision: Long,
    val directDomains: Set<String> = emptySet(),
    val proxyDomains: Set<String> = emptySet(),
    val ruDirectEnabled: Boolean = true,
    val bypassPackages: Set<String> = emptySet()
) {
    companion object {
        /**
         * The built-in policy: RU geodata direct, no extra domains or packages. Stored or fetched
         * policies older than its revision are ignored.
         */
        fun fallback(): RoutingPolicy = RoutingPolicy(revision = 1L)
    }
}
