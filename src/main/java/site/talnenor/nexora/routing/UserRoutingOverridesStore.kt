/*
 * Stores user overrides as JSON in a separate private preferences file. load returns empty
 * overrides when nothing is saved or the text fails to decode, which includes a direct/proxy
 * conflict.
 */
package site.talnenor.nexora.routing

import android.content.Context

class UserRoutingOverridesStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "nexora-user-routing-overrides",
        Context.MODE_PRIVATE
    )

    fun load(): UserRoutingOverrides {
        val encoded = prefs.getString(KEY_JSON, null) ?: return UserRoutingOverrides()
        return runCatching { UserRoutingOverridesCodec.decode(encoded) }
            .getOrDefault(UserRoutingOverrides())
    }

    fun save(value: UserRoutingOverrides) {
        prefs.edit().putString(KEY_JSON, UserRoutingOverridesCodec.encode(value)).apply()
    }

    /**
     * After removal, the next load returns empty overrides.
     */
    fun clear() {
        prefs.edit().remove(KEY_JSON).apply()
    }

    private companion object {
        const val KEY_JSON = "overrides_json"
    }
}
