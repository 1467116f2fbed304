package site.talnenor.nexora.routing

import org.json.JSONArray
import org.json.JSONObject

object RoutingPolicyCodec {
    /**
     * Lists are sorted so equal policies always encode to the same string.
     */
    fun encode(value: RoutingPolicy): String =
        JSONObject()
            .put("revision", value.revision)
            .put("ruDirectEnabled", value.ruDirectEnabled)
            .put("directDomains", JSONArray(value.directDomains.sorted()))
            .put("proxyDomains", JSONArray(value.proxyDomains.sorted()))
            .put("bypassPackages", JSONArray(value.bypassPackages.sorted()))
            .toString()

    /**
     * Throws on malformed JSON or a missing revision. A missing list is empty; ruDirectEnabled
     * defaults to on.
     */
    fun decode(json: String): RoutingPolicy {
        val root = JSONObject(json)
        return RoutingPolicy(
            revision = root.getLong("revision"),
            directDomains = root.stringValues("directDomains"),
            proxyDomains = root.stringValues("proxyDomains"),
            ruDirectEnabled = root.optBoolean("ruDirectEnabled", true),
            bypassPackages = root.stringValues("bypassPackages")
        )
    }

    private fun JSONObject.stringValues(name: String): Set<String> {
        val array = optJSONArray(name) ?: return emptySet()
        return (0 until array.length()).mapNotNull { index ->
            array.optString(index).trim().takeIf { it.isNotEmpty() }
        }.toSortedSet()
    }
}
