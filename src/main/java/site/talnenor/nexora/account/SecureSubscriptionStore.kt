/*
 * Keeps one subscription text on disk, encrypted with AES/GCM under an Android Keystore key and
 * stored in private SharedPreferences. save writes the email, device id, text and a timestamp as
 * JSON, encrypts them, and stores the Base64 IV and ciphertext as a JSON envelope under one
 * preference key, replacing any earlier entry. load reverses these steps and returns the entry
 * only when it matches the requested email and device. Any parse or decrypt failure in load clears
 * the stored entry, and androidKeyStoreAesKey creates the key or reuses it by alias.
 */
package site.talnenor.nexora.account

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore
import org.json.JSONObject

class SecureSubscriptionStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        "nexora-secure-subscription-cache",
        Context.MODE_PRIVATE
    )

    /**
     * Returns null when nothing is stored, when reading fails, or when the entry belongs to
     * another email or device; a mismatch leaves the entry stored.
     */
    fun load(email: String, deviceId: String): CachedSubscription? {
        val encoded = prefs.getString(KEY_PAYLOAD, null) ?: return null

        return runCatching {
            val envelope = JSONObject(encoded)
            val iv = Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)
            val encrypted = Base64.decode(envelope.getString("ciphertext"), Base64.NO_WRAP)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The IV stored by save is reused here, and a changed ciphertext or a different key
            // makes doFinal throw, which leads to the failure branch.
            cipher.init(
                Cipher.DECRYPT_MODE,
                secretKey(),
                GCMParameterSpec(128, iv)
            )

            val payload = JSONObject(
                String(cipher.doFinal(encrypted), Charsets.UTF_8)
            )

            CachedSubscription(
                email = payload.getString("email"),
                deviceId = payload.getString("device_id"),
                subscriptionText = payload.getString("subscription"),
                savedAtMs = payload.optLong("saved_at_ms", 0)
            )
        }.onFailure {
            // Unreadable or undecryptable cache is dropped.
            clear()
        }.getOrNull()?.takeIf {
            it.email.trim().equals(email.trim(), ignoreCase = true) &&
                it.deviceId == deviceId &&
                it.subscriptionText.isNotBlank()
        }
    }

    fun save(
        email: String,
        deviceId: String,
        subscriptionText: String
    ) {
        // Blank input throws IllegalArgumentException before anything is encrypted or written.
        require(email.isNotBlank())
        require(deviceId.isNotBlank())
        require(subscriptionText.isNotBlank())

        val payload = JSONObject()
            .put("email", email.trim())
            .put("device_id", deviceId)
            .put("subscription", subscriptionText)
            .put("saved_at_ms", System.currentTimeMillis())
            .toString()
            .toByteArray(Charsets.UTF_8)

        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the cipher makes a fresh one for each save; it is read from
        // cipher.iv below and must be stored, because load cannot decrypt without it.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())

        val envelope = JSONObject()
            .put("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .put(
                "ciphertext",
                Base64.encodeToString(cipher.doFinal(payload), Base64.NO_WRAP)
            )

        // apply writes in the background, and because the key is fixed each save overwrites the
        // previous entry.
        prefs.edit()
            .putString(KEY_PAYLOAD, envelope.toString())
            .apply()
    }

    fun clear() {
        prefs.edit()
            .remove(KEY_PAYLOAD)
            .apply()
    }

    private fun secretKey(): SecretKey = androidKeyStoreAesKey(KEY_ALIAS)

    private companion object {
        // A new alias points to a different key, so an entry saved under the old one fails to
        // decrypt and is cleared on the next load.
        private const val KEY_ALIAS = "nexora-subscription-cache-v1"
        private const val KEY_PAYLOAD = "payload"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}

/**
 * Creates the key on first use; later calls return the same key under alias. SecureSessionStore
 * shares it under its own alias.
 */
internal fun androidKeyStoreAesKey(alias: String): SecretKey {
    // The keystore has to be loaded before getKey can be called.
    val store = KeyStore.getInstance("AndroidKeyStore").apply {
        load(null)
    }

    val existing = store.getKey(alias, null) as? SecretKey
    // Reusing the stored key keeps entries from earlier runs decryptable.
    if (existing != null) return existing

    val generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES,
        "AndroidKeyStore"
    )

    // The key is limited to GCM with no padding, which is the only mode TRANSFORMATION uses.
    generator.init(
        KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
    )

    return generator.generateKey()
}
