package site.talnenor.nexora.account

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Keeps the signed-in session in one prefs entry, encrypted like SecureSubscriptionStore: an
 * AES-GCM key from AndroidKeyStore (its own alias), a fresh IV per save stored beside the
 * ciphertext.
 */
class SecureSessionStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        "nexora-secure-session",
        Context.MODE_PRIVATE
    )

    fun save(session: AccountSession) {
        val payload = JSONObject()
            .put("email", session.email)
            .put("cookie_header", session.cookieHeader)
            .put("csrf_token", session.csrfToken)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, androidKeyStoreAesKey(KEY_ALIAS))
        val envelope = JSONObject()
            .put("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .put("ciphertext", Base64.encodeToString(cipher.doFinal(payload), Base64.NO_WRAP))
        prefs.edit().putString(KEY_PAYLOAD, envelope.toString()).apply()
    }

    fun load(): AccountSession? {
        val encoded = prefs.getString(KEY_PAYLOAD, null) ?: return null
        return runCatching {
            val envelope = JSONObject(encoded)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                androidKeyStoreAesKey(KEY_ALIAS),
                GCMParameterSpec(128, Base64.decode(envelope.getString("iv"), Base64.NO_WRAP))
            )
            val payload = JSONObject(
                String(cipher.doFinal(Base64.decode(envelope.getString("ciphertext"), Base64.NO_WRAP)), Charsets.UTF_8)
            )
            AccountSession(
                email = payload.getString("email"),
                cookieHeader = payload.getString("cookie_header"),
                csrfToken = payload.getString("csrf_token"),
            )
        }.onFailure {
            // An unreadable or undecryptable session is dropped, which reads as signed out.
            clear()
        }.getOrNull()
    }

    fun clear() {
        prefs.edit().remove(KEY_PAYLOAD).apply()
    }

    private companion object {
        private const val KEY_ALIAS = "nexora-session-v1"
        private const val KEY_PAYLOAD = "payload"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
