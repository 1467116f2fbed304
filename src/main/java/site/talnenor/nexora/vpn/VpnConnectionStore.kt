/*
 * Persists whether the tunnel should be connected, as one boolean in private shared preferences,
 * defaulting to false when never set.
 */
package site.talnenor.nexora.vpn

import android.content.Context
import android.content.SharedPreferences

class VpnConnectionStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        "nexora-vpn-runtime",
        Context.MODE_PRIVATE
    )

    fun desiredConnected(): Boolean = prefs.getBoolean(KEY_DESIRED_CONNECTED, false)

    fun setDesiredConnected(value: Boolean) {
        // apply() writes to disk in the background, but later reads in this process see the new
        // value at once.
        prefs.edit().putBoolean(KEY_DESIRED_CONNECTED, value).apply()
    }

    private companion object {
        const val KEY_DESIRED_CONNECTED = "desired_connected"
    }
}
