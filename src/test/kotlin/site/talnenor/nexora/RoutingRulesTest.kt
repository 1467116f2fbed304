/*
 * Checks how routing input becomes Xray rules and how domains, user exceptions and bypassed apps
 * are cleaned up. A policy, an optional server profile and user overrides go through
 * XrayRoutingCompiler.compile, and the resulting JSON is flattened into "outbound:values" strings
 * so that whole rule orders compare in one assertion. Other checks cover DomainRule.normalizedSet,
 * UserRoutingOverrides.normalized with its JSON codec, and AppBypassPolicy.effectivePackages, each
 * fed messy input. The shared profile is reused in several checks.
 */
package site.talnenor.nexora

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import site.talnenor.nexora.routing.*
import site.talnenor.nexora.vpn.ServerRoutingProfile

class RoutingRulesTest {
    /**
     * The profile carries an untrimmed " geoip:private", an empty IP entry and a blank
     * domainStrategy. The expected rules show the first trimmed and the empty entry dropped, and
     * the helper still expects "IPIfNonMatch".
     */
    private val profile = ServerRoutingProfile(
        routeOrder = "block-proxy-direct",
        directSites = listOf("geosite:category-ru", "geosite:torrent"),
        directIp = listOf("geoip:ru", " geoip:private", ""),
        blockSites = listOf("geosite:ads"),
        blockIp = emptyList(),
        proxySites = listOf("geosite:youtube"),
        proxyIp = listOf("1.1.1.1/32"),
        domainStrategy = " ",
    )

    /** Each rule as "outbound:values", in the order Xray matches them. */
    private fun rules(policy: RoutingPolicy, profile: ServerRoutingProfile?, user: UserRoutingOverrides): List<String> {
        // The compiler returns a JSON string, which is parsed back here. Each rule lists its
        // values under "domain" or else "ip", and getJSONArray throws if a rule has neither, which
        // fails the test.
        val routing = JSONObject(XrayRoutingCompiler.compile(policy, profile, user))
        assertEquals("IPIfNonMatch", routing.getString("domainStrategy"))
        val array = routing.getJSONArray("rules")
        return (0 until array.length()).map { i ->
            val rule = array.getJSONObject(i)
            val values = rule.optJSONArray("domain") ?: rule.getJSONArray("ip")
            rule.getString("outboundTag") + ":" + (0 until values.length()).joinToString(",") { values.getString(it) }
        }
    }

    @Test
    fun compilerOrdersPolicyBlockUserServerAndRuDirectRules() {
        // The proxy entry is a URL with upper case and a path. It is expected back as
        // "domain:blocked.example".
        val policy = RoutingPolicy(1, directDomains = setOf("bank.example"), proxyDomains = setOf("https://Blocked.example/x"))
        val user = UserRoutingOverrides(directDomains = setOf("work.example"), proxyDomains = setOf("news.example"))
        // Expected order: policy proxy, then policy direct, then the profile's non-RU direct site
        // (torrent), then block, then user proxy and user direct, then profile proxy sites and
        // IPs, and last the RU site and RU plus private IPs. Plain domains gain the "domain:"
        // prefix, and the empty directIp entry yields nothing.
        assertEquals(
            listOf(
                "proxy:domain:blocked.example", "direct:domain:bank.example", "direct:geosite:torrent",
                "block:geosite:ads", "proxy:domain:news.example", "direct:domain:work.example",
                "proxy:geosite:youtube", "proxy:1.1.1.1/32", "direct:geosite:category-ru", "direct:geoip:ru,geoip:private",
            ),
            rules(policy, profile, user),
        )
        // RU-direct off drops only category-ru and geoip:ru; torrent stays direct.
        assertEquals(
            listOf("direct:geosite:torrent", "block:geosite:ads", "proxy:geosite:youtube", "proxy:1.1.1.1/32", "direct:geoip:private"),
            rules(RoutingPolicy(1, ruDirectEnabled = false), profile, UserRoutingOverrides()),
        )
        // Without a profile: user rules, RU geodata when enabled, private IPs; nothing blocked.
        assertEquals(
            listOf("proxy:domain:news.example", "direct:geosite:category-ru", "direct:geoip:ru", "direct:geoip:private"),
            rules(RoutingPolicy(1), null, UserRoutingOverrides(proxyDomains = setOf("news.example"))),
        )
        // With no profile and RU-direct off, only the private-IP direct rule remains.
        assertEquals(listOf("direct:geoip:private"), rules(RoutingPolicy(1, ruDirectEnabled = false), null, UserRoutingOverrides()))
        // A user rule contradicting the policy is allowed, and the policy's rule comes first.
        assertEquals(
            "proxy:domain:site.example",
            rules(RoutingPolicy(1, proxyDomains = setOf("site.example")), null, UserRoutingOverrides(setOf("site.example")))[0],
        )
    }

    @Test
    fun compilerRejectsConflictsFoundAfterNormalizationAndUnknownOrder() {
        assertThrows(IllegalArgumentException::class.java) {
            XrayRoutingCompiler.compile(RoutingPolicy(1, setOf("a.example"), setOf("https://A.example/")))
        }
        assertThrows(IllegalArgumentException::class.java) {
            // Inside the user overrides, a case-only difference still counts as a conflict.
            XrayRoutingCompiler.compile(RoutingPolicy(1), null, UserRoutingOverrides(setOf("x.example"), setOf("X.example")))
        }
        assertThrows(IllegalArgumentException::class.java) {
            // A routeOrder other than "block-proxy-direct" is rejected rather than ignored.
            XrayRoutingCompiler.compile(RoutingPolicy(1), profile.copy(routeOrder = "proxy-block-direct"))
        }
    }

    @Test
    fun domainRuleNormalizesUrlsAndDropsGarbage() {
        // Expected cleanup: scheme, path, query, fragment, user info, port, a leading "*." and a
        // trailing dot are stripped, and names are lowercased. The IDN name becomes its ASCII
        // form, and the three example.com spellings collapse into one. Blank strings, single-label
        // names, IP literals, underscores and empty labels are dropped.
        assertEquals(
            sortedSetOf("example.com", "example.org", "mail.example.com", "xn--e1afmkfd.xn--p1ai"),
            DomainRule.normalizedSet(
                listOf(
                    "example.com", "https://Example.com/page?q=1#top", "user@Mail.Example.com:8080", "*.example.org.",
                    "пример.рф", "", "  ", "localhost", "192.168.0.1", "bad_domain.com", "a..com",
                )
            ),
        )
    }

    @Test
    fun overridesNormalizeAndCodecRoundTripsAndRejectsMalformedInput() {
        // "garbage" is a single label and is dropped. Package names are trimmed, and the blank one
        // is removed.
        val value = UserRoutingOverrides.normalized(
            directDomains = listOf(" https://Example.com/page", "*.shop.example.com", "garbage"),
            proxyDomains = listOf("news.org"),
            bypassPackages = listOf(" b.app ", "", "a.app"),
        )
        assertEquals(setOf("example.com", "shop.example.com"), value.directDomains)
        // Packages come out sorted: "a.app" first, although it was given last.
        assertEquals(listOf("a.app", "b.app"), value.bypassPackages.toList())
        val json = UserRoutingOverridesCodec.encode(value)
        assertEquals(value, UserRoutingOverridesCodec.decode(json))
        // Reversing the set's iteration order yields identical JSON, so encoding does not depend
        // on insertion order.
        assertEquals(json, UserRoutingOverridesCodec.encode(value.copy(directDomains = value.directDomains.reversed().toSet())))
        // Missing or non-array keys give empty lists; blank entries are skipped.
        assertEquals(
            UserRoutingOverrides(proxyDomains = setOf("x.org")),
            UserRoutingOverridesCodec.decode("""{"direct_domains":"a.com","proxy_domains":[" ","X.org"]}"""),
        )
        // Text that is not JSON raises JSONException instead of decoding to empty overrides.
        assertThrows(JSONException::class.java) { UserRoutingOverridesCodec.decode("not json") }
        assertThrows(IllegalArgumentException::class.java) {
            UserRoutingOverridesCodec.decode("""{"direct_domains":["Example.com"],"proxy_domains":["https://example.com/x"]}""")
        }
    }

    @Test
    fun appBypassNeverExcludesTheOwnPackage() {
        // Both lists are merged, trimmed and deduplicated, then blanks and the app's own package
        // are removed and the rest sorted. "com.game" appears twice and "com.bank " once, giving
        // [com.bank, com.game].
        assertEquals(
            listOf("com.bank", "com.game"),
            AppBypassPolicy.effectivePackages(
                listOf("com.game", " site.talnenor.nexora ", ""), listOf("com.bank ", "com.game", "site.talnenor.nexora"),
                "site.talnenor.nexora",
            ).toList(),
        )
    }
}
