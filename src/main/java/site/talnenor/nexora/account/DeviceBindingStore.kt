/*
 * Keeps the chosen device id for each account email in private shared preferences, under a key
 * built from a SHA-256 hash of the normalized email. If that key is empty, load moves a device id
 * from the older single-account keys when their stored email matches, and deletes those keys.
 * clear also drops the older keys when their email matches.
 */
package site.talnenor.nexora.account

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

class DeviceBindingStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("nexora_device_binding", Context.MODE_PRIVATE)

    fun load(email: String): String? {
        val key = accountKey(email)
        // A blank stored value counts as missing and falls through to the migration below.
        prefs.getString(key, null)?.takeIf { it.isNotBlank() }?.let { return it }

        // Migrate a binding stored under the old single-account keys.
        val legacyEmail = prefs.getString(LEGACY_KEY_EMAIL, null)
        val legacyDeviceId = prefs.getString(LEGACY_KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }
        if (legacyDeviceId == null || legacyEmail?.trim()?.equals(email.trim(), ignoreCase = true) != true) {
            return null
        }

        // The id is copied to the hashed key and the old pair is removed in one edit, so later
        // loads find the hashed key first.
        prefs.edit()
            .putString(key, legacyDeviceId)
            .remove(LEGACY_KEY_EMAIL)
            .remove(LEGACY_KEY_DEVICE_ID)
            .apply()
        return legacyDeviceId
    }

    fun save(email: String, deviceId: String) {
        prefs.edit()
            .putString(accountKey(email), deviceId)
            .apply()
    }

    fun clear(email: String) {
        val editor = prefs.edit().remove(accountKey(email))
        if (prefs.getString(LEGACY_KEY_EMAIL, null)?.trim()?.equals(email.trim(), ignoreCase = true) == true) {
            editor.remove(LEGACY_KEY_EMAIL).remove(LEGACY_KEY_DEVICE_ID)
        }
        editor.apply()
    }

    private fun accountKey(email: String): String {
        // Trimming and lowercasing make padded or differently cased spellings of one email share a
        // key.
        val normalizedEmail = email.trim().lowercase()
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(normalizedEmail.toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
        return "selected_device_$digest"
    }

    companion object {
        private const val LEGACY_KEY_EMAIL = "email"
        private const val LEGACY_KEY_DEVICE_ID = "device_id"
    }
}
