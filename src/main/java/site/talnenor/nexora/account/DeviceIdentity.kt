/*
 * Derives device facts: a type label from the current UI mode, and a hex SHA-256 of a namespaced
 * string built from the package name and ANDROID_ID.
 */
package site.talnenor.nexora.account

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.provider.Settings
import java.security.MessageDigest

object DeviceIdentity {
    fun deviceType(context: Context): String {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // Only television mode maps to ANDROID_TV, and a missing UiModeManager gives ANDROID.
        return if (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            "ANDROID_TV"
        } else {
            "ANDROID"
        }
    }

    fun hash(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            .orEmpty()
        // A null or blank ANDROID_ID throws IllegalStateException rather than hashing an
        // identity-less string.
        if (androidId.isBlank()) {
            error("Android device identity is unavailable")
        }
        val namespaced = "nexora-v1|${context.packageName}|$androidId"
        return MessageDigest.getInstance("SHA-256")
            .digest(namespaced.toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
    }
}
