/*
 * Turns a routing policy, an optional server profile and user overrides into an Xray routing JSON
 * string. Xray uses the first matching rule, so the order of appends sets precedence: policy proxy
 * and direct domains always lead. With a profile, they are followed by torrent direct, block,
 * user, profile proxy and the remaining direct rules. Without one, they are followed by user
 * rules, optional Russian direct rules and private IPs.
 */
package site.talnenor.nexora.routing

import org.json.JSONArray
import org.json.JSONObject
import site.talnenor.nexora.vpn.ServerRoutingProfile

object XrayRoutingCompiler {
    fun compile(
        policy: RoutingPolicy,
        serverProfile: ServerRoutingProfile? = null,
        userOverrides: UserRoutingOverrides = UserRoutingOverrides()
    ): String {
        val direct = DomainRule.normalizedSet(policy.directDomains)
        val proxy = DomainRule.normalizedSet(policy.proxyDomains)
        val userDirect = DomainRule.normalizedSet(userOverrides.directDomains)
        val userProxy = DomainRule.normalizedSet(userOverrides.proxyDomains)
        // Conflicts are only rejected within each source. A domain can still be user-direct and
        // policy-proxy, and then the earlier policy rule wins.
        require(direct.intersect(proxy).isEmpty()) {
            "Routing policy contains conflicting domain overrides"
        }
        require(userDirect.intersect(userProxy).isEmpty()) {
            "User routing overrides contain conflicting domains"
        }
        val rules = JSONArray()
        var domainStrategy = "IPIfNonMatch"

        if (proxy.isNotEmpty()) {
            rules.put(domainRule(proxy, "proxy"))
        }
        if (direct.isNotEmpty()) {
            rules.put(domainRule(direct, "direct"))
        }

        if (serverProfile != null) {
            // Only this order is accepted, and the rule sequence below is hard-wired to it.
            require(serverProfile.routeOrder == "block-proxy-direct") {
                "Unsupported Smart-RU route order"
            }
            domainStrategy = serverProfile.domainStrategy.ifBlank { "IPIfNonMatch" }
            // Torrent traffic goes direct before any block or proxy rule.
            putGroupRule(
                rules,
                "domain",
                serverProfile.directSites.filter { it == "geosite:torrent" },
                "direct"
            )
            putGroupRule(
                rules,
                "domain",
                serverProfile.blockSites,
                "block"
            )
            putGroupRule(
                rules,
                "ip",
                serverProfile.blockIp,
                "block"
            )
            // User rules come after the block rules, so a user domain cannot unblock a blocked
            // one. They do override the profile's proxy and direct groups.
            if (userProxy.isNotEmpty()) {
                rules.put(domainRule(userProxy, "proxy"))
            }
            if (userDirect.isNotEmpty()) {
                rules.put(domainRule(userDirect, "direct"))
            }
            putGroupRule(
                rules,
                "domain",
                serverProfile.proxySites,
                "proxy"
            )
            putGroupRule(
                rules,
                "ip",
                serverProfile.proxyIp,
                "proxy"
            )
            // Example: directSites [geosite:torrent, geosite:category-ru, geosite:cn] with
            // ruDirectEnabled false leaves only [geosite:cn]. The torrent entry was already
            // emitted, and the Russian group is withheld.
            val normalDomains = serverProfile.directSites
                .filterNot { it == "geosite:torrent" }
                .filter {
                    policy.ruDirectEnabled || it != "geosite:category-ru"
                }
            // In the same way, geoip:ru is dropped from the direct IPs when ruDirectEnabled is
            // false, and other entries pass through.
            val normalIp = if (policy.ruDirectEnabled) {
                serverProfile.directIp
            } else {
                serverProfile.directIp.filterNot { it == "geoip:ru" }
            }
            putGroupRule(rules, "domain", normalDomains, "direct")
            putGroupRule(rules, "ip", normalIp, "direct")
        } else {
            if (userProxy.isNotEmpty()) {
                rules.put(domainRule(userProxy, "proxy"))
            }
            if (userDirect.isNotEmpty()) {
                rules.put(domainRule(userDirect, "direct"))
            }
            if (policy.ruDirectEnabled) {
                putGroupRule(
                    rules,
                    "domain",
                    listOf("geosite:category-ru"),
                    "direct"
                )
                putGroupRule(rules, "ip", listOf("geoip:ru"), "direct")
            }
            // In this branch, private addresses go direct after every other rule.
            putGroupRule(
                rules,
                "ip",
                listOf("geoip:private"),
                "direct"
            )
        }

        return JSONObject()
            .put("domainStrategy", domainStrategy)
            .put("rules", rules)
            .toString()
    }

    /**
     * Each domain gets the domain: prefix, the Xray form that matches the domain and its
     * subdomains.
     */
    private fun domainRule(domains: Set<String>, outbound: String): JSONObject =
        JSONObject()
            .put("type", "field")
            .put("domain", JSONArray(domains.map { "domain:$it" }))
            .put("outboundTag", outbound)

    private fun putGroupRule(
        rules: JSONArray,
        key: String,
        values: List<String>,
        outbound: String
    ) {
        // Trims, drops blanks and removes duplicates in first-seen order. A list left empty adds
        // no rule at all.
        val cleaned = values.map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        if (cleaned.isEmpty()) return
        rules.put(
            JSONObject()
                .put("type", "field")
                .put(key, JSONArray(cleaned))
                .put("outboundTag", outbound)
        )
    }
}
