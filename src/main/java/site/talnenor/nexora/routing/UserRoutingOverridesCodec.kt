/*
 * Converts user overrides to and from a JSON object with three string arrays, sorted on output so
 * equal sets always give the same text. Decoding rebuilds through normalized, so a domain in both
 * lists makes it throw.
 */
package site.talnenor.nexora.routing

import org.json.JSONArray
import org.json.JSONObject

object UserRoutingOverridesCodec {
    fun encode(value: UserRoutingOverrides): String =
        JSONObject()
            .put("direct_domains", JSONArray(value.directDomains.sorted()))
            .put("proxy_domains", JSONArray(value.proxyDomains.sorted()))
            .put("bypass_packages", JSONArray(value.bypassPackages.sorted()))
            .toString()

    fun decode(json: String): UserRoutingOverrides {
        val root = JSONObject(json)
        return UserRoutingOverrides.normalized(
            directDomains = root.stringValues("direct_domains"),
            proxyDomains = root.stringValues("proxy_domains"),
            bypassPackages = root.stringValues("bypass_packages")
        )
    }

    private fun JSONObject.stringValues(name: String): List<String> {
        // A missing or non-array key reads as an empty list rather than failing, and blank entries
        // are skipped.
        val array = optJSONArray(name) ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            array.optString(index).trim().takeIf { it.isNotEmpty() }
        }
    }
}
