/*
 * Checks two steps of the VPN setup against fixed inputs. The first step turns subscription text
 * into numbered, selectable nodes. The second builds the Xray JSON config from a subscription's
 * outbounds, a routing policy and the user's server choice. The first test gives the same text raw
 * and MIME-Base64 encoded and expects the same nodes both times. The second loops over four
 * selections and checks the rule order, where proxied traffic goes, and whether an observatory
 * section is written.
 */
package site.talnenor.nexora

import java.nio.file.Files
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import site.talnenor.nexora.routing.RoutingPolicy
import site.talnenor.nexora.vpn.*

class VpnRulesTest {
    @Test
    fun catalogReadsPlainAndBase64TextLabelsFromFragmentsAndDropsBadLines() {
        // Per line: the ss link is neither kept nor counted. The trojan link with an empty
        // fragment gets the label "Сервер 2" for index 1 and port 443. "bad host" and the empty
        // host are dropped. The indented fr line is still read, with "+" taken as a space.
        val text = """
            vless://id@nl.example:8443?security=tls#NL%20%C2%B7%20Amsterdam
            ss://method@ss.example:1#Skipped
            trojan://pw@de.example#
            vless://id@bad host.example#Broken
              trojan://pw@fr.example:443#Paris+Nord
            vless:///nohost#NoHost
        """.trimIndent()
        // Indices count every vless/trojan line, dropped ones too; other schemes are not counted.
        val expected = listOf(
            SubscriptionNode(0, "NL · Amsterdam", "nl.example", 8443),
            SubscriptionNode(1, "Сервер 2", "de.example", 443),
            SubscriptionNode(3, "Paris Nord", "fr.example", 443),
        )
        assertEquals(expected, SubscriptionNodeCatalog.extract(text))
        // The MIME encoder breaks its output every 76 characters, so extract must ignore line
        // breaks inside the Base64 text.
        assertEquals(expected, SubscriptionNodeCatalog.extract(Base64.getMimeEncoder().encodeToString(text.toByteArray())))
        // Input holding no usable vless or trojan link gives an empty list rather than an
        // exception.
        assertEquals(emptyList<SubscriptionNode>(), SubscriptionNodeCatalog.extract("aGVsbG8gd29ybGQ="))
    }

    @Test
    fun assemblerSendsProxyRulesToTheChoiceClampsTheIndexAndSkipsTheBalancerForOneNode() {
        // AUTO's balancer, a chosen index past the end (the last standby), a negative one and a single node.
        val dir = Files.createTempDirectory("geo").toFile()
        // Builds a subscription whose outbounds are tagged n1 to nN, so sub(0) has an empty
        // outbounds array.
        fun sub(nodes: Int) = JSONObject().put("outbounds", JSONArray((1..nodes).map { JSONObject().put("tag", "n$it") }))
        val three = sub(3)
        // With three nodes, index 7 is clamped to the last standby, standby-2, and -3 is clamped
        // to the primary, tagged proxy. AUTO with one node has nothing to balance and goes
        // straight to proxy.
        for ((selection, nodes, tag) in listOf(
            Triple(ServerSelection(ServerMode.AUTO), three, "b:nexora-auto"),
            Triple(ServerSelection(ServerMode.MANUAL, 7), three, "standby-2"),
            Triple(ServerSelection(ServerMode.MANUAL, -3), three, "proxy"),
            Triple(ServerSelection(ServerMode.AUTO), sub(1), "proxy"),
        )) {
            val policy = RoutingPolicy(1, proxyDomains = setOf("x.example"))
            val config = JSONObject(XrayConfigAssembler.assemble(nodes, policy, 7, dir, serverSelection = selection))
            val rules = config.getJSONObject("routing").getJSONArray("rules")
            // QUIC block first, the policy's proxy rule, a direct rule, ..., the catch-all last.
            assertEquals("udp/443/block", rules.getJSONObject(0).let { "${it["network"]}/${it["port"]}/${it["outboundTag"]}" })
            assertEquals("direct", rules.getJSONObject(2).getString("outboundTag"))
            // Rule 1 (the policy's proxy rule) and the last rule must both target the expected
            // choice. A balancer target is written as "b:" plus balancerTag.
            assertEquals(listOf(tag, tag), listOf(1, rules.length() - 1).map { rules.getJSONObject(it) }
                .map { (if (it.has("balancerTag")) "b:" + it["balancerTag"] else "") + it.optString("outboundTag") })
            // The observatory section is present only when a balancer is used.
            assertEquals(tag.startsWith("b:"), config.has("observatory"))
        }
        // The subscription reused across iterations still has tag n1, so assemble must leave the
        // caller's outbounds unrenamed.
        assertEquals("n1", three.getJSONArray("outbounds").getJSONObject(0)["tag"])
        // A subscription with no outbounds is rejected with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { XrayConfigAssembler.assemble(sub(0), RoutingPolicy(1), 7, dir) }
    }
}
