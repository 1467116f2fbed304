package site.talnenor.nexora.location

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

/**
 * Private storage for the approximate IP location of this device.
 */
class ClientLocationStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("nexora-client-ip-location", Context.MODE_PRIVATE)

    fun load(): ApproximateIpLocation? {
        // Unsaved or other-version data reads as no location; a missing key defaults to 0, which
        // never matches.
        if (prefs.getInt(KEY_SCHEMA_VERSION, 0) != LOCATION_SCHEMA_VERSION) return null
        // Keep JSON parsing inside the recovery boundary so malformed cache
        // content cannot crash startup.
        return runCatching {
            val raw = prefs.getString(KEY_LOCATION_V2, null) ?: return null
            locationFromJson(JSONObject(raw))
        }.getOrNull()
    }

    fun save(value: ApproximateIpLocation) {
        // Clearing first drops every other key in this file, so leftovers from older schemas
        // cannot outlive a save.
        prefs.edit()
            .clear()
            .putInt(KEY_SCHEMA_VERSION, LOCATION_SCHEMA_VERSION)
            .putString(KEY_LOCATION_V2, locationToJson(value).toString())
            .apply()
    }

    private companion object {
        const val LOCATION_SCHEMA_VERSION = 2
        const val KEY_SCHEMA_VERSION = "schema_version"
        const val KEY_LOCATION_V2 = "location_v2"
    }
}
