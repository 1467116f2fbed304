/*
 * Keeps one routing policy as encoded text in private shared preferences, returning the built-in
 * fallback when nothing is stored, decoding throws, or the stored revision is lower than the
 * fallback's.
 */
package site.talnenor.nexora.routing

import android.content.Context

class RoutingPolicyStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "nexora-routing-policy",
        Context.MODE_PRIVATE
    )

    fun load(): RoutingPolicy {
        val fallback = RoutingPolicy.fallback()
        val encoded = prefs.getString(KEY_POLICY_JSON, null) ?: return fallback
        // A stored policy older than the built-in fallback is ignored.
        return runCatching { RoutingPolicyCodec.decode(encoded) }
            .getOrNull()
            ?.takeIf { it.revision >= fallback.revision }
            ?: fallback
    }

    fun saveIfNewer(policy: RoutingPolicy): RoutingPolicy {
        val current = load()
        // Equal revisions still overwrite. Because load never returns a revision below the
        // fallback's, an older incoming policy is rejected and the effective one is returned
        // instead.
        if (policy.revision < current.revision) return current
        prefs.edit()
            .putString(KEY_POLICY_JSON, RoutingPolicyCodec.encode(policy))
            .apply()
        return policy
    }

    private companion object {
        const val KEY_POLICY_JSON = "policy_json"
    }
}
