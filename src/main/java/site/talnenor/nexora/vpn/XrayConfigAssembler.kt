/*
 * Builds the full Xray JSON config string for the tunnel from a converted subscription, a routing
 * policy and the TUN file descriptor. assemble copies the subscription's outbounds, tags the first
 * one 'proxy' and the rest 'standby-N', and appends 'direct' and 'block'. Rules from
 * XrayRoutingCompiler that pointed at 'proxy' are redirected either to a least-ping balancer (auto
 * mode with several nodes) or to one chosen node. A leading QUIC block rule and a trailing
 * catch-all rule surround them. runtimeEnv supplies the fd and asset path that go under 'env'.
 */
package site.talnenor.nexora.vpn

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import site.talnenor.nexora.routing.RoutingPolicy
import site.talnenor.nexora.routing.UserRoutingOverrides
import site.talnenor.nexora.routing.XrayRoutingCompiler

object XrayConfigAssembler {

    const val TUN_MTU = 1380
    const val AUTO_PROBE_URL = "https://www.gstatic.com/generate_204"
    const val AUTO_PROBE_INTERVAL = "10s"
    const val AUTO_BALANCER_TAG = "nexora-auto"
    const val QUIC_UDP_PORT = "443"
    const val WEB_SNIFF_ROUTE_ONLY = false
    internal val WEB_SNIFF_OVERRIDES = listOf("http", "tls")

    fun assemble(
        convertedSubscription: JSONObject,
        policy: RoutingPolicy,
        tunFd: Int,
        assetDir: File,
        serverRoutingProfile: ServerRoutingProfile? = null,
        serverSelection: ServerSelection = ServerSelection(ServerMode.AUTO),
        userRoutingOverrides: UserRoutingOverrides = UserRoutingOverrides(),
    ): String {
        val sourceOutbounds = convertedSubscription.optJSONArray("outbounds")
            ?: error("Subscription contains no outbounds")
        // Together with the error above, this guarantees at least one node, so the coerceIn ranges
        // below always have an upper bound of 0 or more.
        check(sourceOutbounds.length() > 0) { "Subscription contains no usable nodes" }
        val outbounds = JSONArray()
        for (index in 0 until sourceOutbounds.length()) {
            // Round-tripping each node through a string makes a copy, so retagging never alters
            // the caller's subscription object.
            val outbound = JSONObject(sourceOutbounds.getJSONObject(index).toString())
            outbound.put("tag", if (index == 0) "proxy" else "standby-$index")
            outbounds.put(outbound)
        }
        outbounds.put(JSONObject()
            .put("protocol", "freedom")
            .put("tag", "direct"))
        outbounds.put(JSONObject()
            .put("protocol", "blackhole")
            .put("tag", "block"))

        val compiledRouting = JSONObject(
            XrayRoutingCompiler.compile(policy, serverRoutingProfile, userRoutingOverrides),
        )
        val compiledRules = compiledRouting.getJSONArray("rules")
        val routingRules = JSONArray()
        // Auto mode needs at least two nodes. With a single node the manual path runs and the
        // index coerces to 0, which gives 'proxy'.
        val useAutomaticServer = serverSelection.mode == ServerMode.AUTO && sourceOutbounds.length() > 1
        // Example: with 3 nodes, a manualIndex of 5 coerces to 2 and yields 'standby-2', while -1
        // coerces to 0 and yields 'proxy'.
        val manualTag = if (serverSelection.manualIndex.coerceIn(0, sourceOutbounds.length() - 1) == 0) {
            "proxy"
        } else {
            "standby-${serverSelection.manualIndex.coerceIn(0, sourceOutbounds.length() - 1)}"
        }
        // QUIC traffic (UDP/443) is always sent to the blackhole outbound.
        routingRules.put(JSONObject()
            .put("type", "field")
            .put("network", "udp")
            .put("port", QUIC_UDP_PORT)
            .put("outboundTag", "block"))
        // Every compiled rule is copied. Only rules aimed at 'proxy' change: they lose outboundTag
        // and gain either the balancer tag or the manual node tag.
        for (index in 0 until compiledRules.length()) {
            val rule = JSONObject(compiledRules.getJSONObject(index).toString())
            if (rule.optString("outboundTag") == "proxy") {
                rule.remove("outboundTag")
                if (useAutomaticServer) {
                    rule.put("balancerTag", AUTO_BALANCER_TAG)
                } else {
                    rule.put("outboundTag", manualTag)
                }
            }
            routingRules.put(rule)
        }
        // This catch-all rule comes after every other rule, so traffic that no earlier rule
        // matched still goes to the same balancer or node as the proxy-bound rules.
        routingRules.put(JSONObject()
            .put("type", "field")
            .put("network", "tcp,udp")
            .also { rule ->
                if (useAutomaticServer) {
                    rule.put("balancerTag", AUTO_BALANCER_TAG)
                } else {
                    rule.put("outboundTag", manualTag)
                }
            })
        compiledRouting.put("rules", routingRules)
        if (useAutomaticServer) {
            // The selector lists tag prefixes that cover 'proxy' and every 'standby-N', and
            // 'proxy' is the fallback target for the balancer.
            compiledRouting.put(
                "balancers",
                JSONArray().put(
                    JSONObject()
                        .put("tag", AUTO_BALANCER_TAG)
                        .put("selector", JSONArray(listOf("proxy", "standby-")))
                        .put("strategy", JSONObject().put("type", "leastPing"))
                        .put("fallbackTag", "proxy"),
                ),
            )
        }

        val tunInbound = JSONObject()
            .put("tag", "nexora-tun")
            .put("port", 0)
            .put("protocol", "tun")
            .put("settings", JSONObject()
                .put("name", "nexora0")
                .put("mtu", TUN_MTU))
            .put("sniffing", JSONObject()
                .put("enabled", true)
                .put("routeOnly", WEB_SNIFF_ROUTE_ONLY)
                .put("destOverride", JSONArray(WEB_SNIFF_OVERRIDES)))

        // runtimeEnv throws IllegalStateException if the fd is negative or the asset path is not a
        // directory, so no config is returned in either case.
        val env = JSONObject()
        runtimeEnv(tunFd, assetDir).forEach { (key, value) -> env.put(key, value) }
        return JSONObject()
            .put("env", env)
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(tunInbound))
            .put("outbounds", outbounds)
            .put("routing", compiledRouting)
            .also { config ->
                if (useAutomaticServer) {
                    // The observatory is added only in auto mode. It probes every proxy and
                    // standby node and gives the leastPing balancer the latency results it ranks
                    // nodes by.
                    config.put(
                        "observatory",
                        JSONObject()
                            .put("subjectSelector", JSONArray(listOf("proxy", "standby-")))
                            .put("probeURL", AUTO_PROBE_URL)
                            .put("probeInterval", AUTO_PROBE_INTERVAL)
                            .put("enableConcurrency", true),
                    )
                }
            }
            .toString()
    }

    /**
     * Each value is stored under two key spellings, upper-case with underscores and lower-case
     * dotted. The linked map keeps them in insertion order.
     */
    internal fun runtimeEnv(tunFd: Int, assetDir: File): Map<String, String> {
        check(tunFd >= 0)
        check(assetDir.isDirectory)
        val fd = tunFd.toString()
        val asset = assetDir.absolutePath
        return linkedMapOf(
            "XRAY_TUN_FD" to fd,
            "xray.tun.fd" to fd,
            "XRAY_LOCATION_ASSET" to asset,
            "xray.location.asset" to asset,
        )
    }
}
