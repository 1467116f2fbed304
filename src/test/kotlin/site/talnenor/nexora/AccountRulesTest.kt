/*
 * Checks account rules under Robolectric. It covers how a snapshot's status, end instant and day
 * count decide its access state, and how statuses, exceptions and known phrases become user-facing
 * text. It also checks that SubscriptionResolver vets a device record before asking for an access
 * link, and how DeviceBindingStore moves its older single binding to a per-email one. Last, it
 * checks that SecureSessionStore encrypts its payload and drops a blob it cannot read. The
 * resolver test runs a local HttpServer whose reply follows a mutable device record, so each
 * failure() call sets that record and then calls prepare.
 */
package site.talnenor.nexora

import android.content.Context.MODE_PRIVATE
import android.provider.Settings
import android.util.Base64
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.security.Security
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import site.talnenor.nexora.account.AccountAccessState.*
import site.talnenor.nexora.account.*

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    // The Robolectric application, which gives real SharedPreferences and a content resolver for
    // Settings.Secure.
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun accessStateFollowsStatusThenValidUntilThenDays() {
        // A fixed reference instant, so each expected state is worked out against it and not
        // against the clock.
        val now = Instant.parse("2025-01-10T00:00:00Z")
        // Only status, the end string and the day count vary; the other snapshot fields stay fixed
        // so they cannot sway accessState.
        fun state(status: String?, until: String?, days: Int? = null) =
            AccountSnapshot(status, null, until, days, 1, 0, null, null, null, false, true).accessState(now)
        // Any status but ACTIVE/TRIAL expires, whatever the dates say; case does not matter.
        assertEquals(EXPIRED, state("cancelled", "2026-01-01T00:00:00Z", 300))
        // TRIAL with weeks still left is plain ACTIVE, not EXPIRING.
        assertEquals(ACTIVE, state("trial", "2025-02-01T00:00:00Z"))
        // Three days left is the last EXPIRING second; the end instant itself is EXPIRED.
        assertEquals(EXPIRING, state("ACTIVE", "2025-01-13T00:00:00Z"))
        // One second beyond the three-day mark already reads ACTIVE, so the EXPIRING window
        // includes its upper bound exactly.
        assertEquals(ACTIVE, state("ACTIVE", "2025-01-13T00:00:01Z"))
        // An end instant equal to now is EXPIRED, not EXPIRING.
        assertEquals(EXPIRED, state("ACTIVE", "2025-01-10T00:00:00Z"))
        // Offset forms are read as instants: 02:00+03:00 is already past.
        assertEquals(EXPIRED, state(null, "2025-01-10T02:00:00+03:00", 20))
        // An unreadable date leaves the decision to the day count.
        assertEquals(EXPIRING, state(null, "soon", 3))
        // With neither status nor date, four days left is ACTIVE, one more than the three days
        // that still count as EXPIRING.
        assertEquals(ACTIVE, state(null, null, 4))
        // A negative day count with no date is EXPIRED.
        assertEquals(EXPIRED, state(null, null, -1))
        // ACTIVE status alone does not decide: with an unreadable date and no day count the state
        // is UNKNOWN.
        assertEquals(UNKNOWN, state("ACTIVE", "soon", null))
    }

    @Test
    fun userFacingErrorMapsStatusesAndKnownPhrases() {
        // 400 and 422 share one text, and 500 and 599 bound the server range. 302 and 600 fall
        // outside every handled range and get the connectivity text.
        mapOf(
            400 to "не принял", 422 to "не принял", 401 to "Сессия истекла", 403 to "нет доступа",
            404 to "больше не найдены", 409 to "конфликтует", 429 to "Слишком много", 500 to "временно недоступен",
            599 to "временно недоступен", 302 to "Проверьте интернет", 600 to "Проверьте интернет",
        ).forEach { (code, text) -> assertTrue("$code", userFacingError(ApiError(code, "x")).contains(text)) }
        // A plain IOException carries no status and gets the same connectivity text as an unmapped
        // code.
        assertTrue(userFacingError(IOException("timeout")).contains("Проверьте интернет"))
        // Device phrases win over any status, in either language.
        assertEquals("Достигнут лимит устройств в тарифе.", userFacingError(ApiError(409, "Device limit reached")))
        // The Russian device-limit phrase under 400 yields the same text as the English one under
        // 409.
        assertEquals("Достигнут лимит устройств в тарифе.", userFacingError(ApiError(400, "Лимит устройств исчерпан")))
        // Other device phrases map to their own texts: "already registered" points to the physical
        // device, and "already linked" to the phone or tablet.
        assertTrue(userFacingError(ApiError(409, "Device already registered")).contains("физическое устройство"))
        assertTrue(userFacingError(ApiError(409, "This Android phone is already linked")).contains("телефону или планшету"))
        // Known phrases are shown verbatim (one line, capped) only when they do not come as ApiError.
        val phrase = "Выбранное устройство\nбольше не найдено."
        // The newline is collapsed to a single space in the shown text.
        assertEquals("Выбранное устройство больше не найдено.", userFacingError(IllegalStateException(phrase)))
        // A long message starting with a known prefix comes back exactly 220 characters long.
        assertEquals(220, userFacingError(IllegalStateException("Профиль Android " + "x".repeat(300))).length)
        // Wrapped in ApiError, the same phrase gives the 404 status text instead of itself.
        assertTrue(userFacingError(ApiError(404, phrase)).startsWith("Данные больше не найдены"))
        // A message that only contains a known phrase after another prefix is not recognised, so
        // it falls back to the connectivity text.
        assertTrue(userFacingError(IllegalStateException("Ошибка: выбранное устройство")).contains("Проверьте интернет"))
    }

    @Test
    fun subscriptionResolverChecksTheSlotBeforeFetchingAndOnlyUsesHttpsUrls() {
        // The relation is one-way: a first argument of ANDROID accepts a second of ANDROID_TV but
        // not the reverse, and IOS is refused against ANDROID_TV.
        val fits = SubscriptionResolver::isCompatibleAndroidDeviceType
        assertTrue(fits("ANDROID", "ANDROID") && fits("ANDROID", "ANDROID_TV") && fits("ANDROID_TV", "ANDROID_TV"))
        assertFalse(fits("ANDROID_TV", "ANDROID") || fits("IOS", "ANDROID_TV"))
        // Sets a known ANDROID_ID before DeviceIdentity.hash is called for the record defaults.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3c2a9e81b04d17")
        // Every request path in arrival order, so the test can tell which endpoints prepare
        // reached.
        val hits = mutableListOf<String>()
        // The single device the server lists; failure() replaces it before each call.
        var device = JSONObject()
        // Port 0 lets the system pick a free loopback port, and base is built from the port
        // actually bound.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        // Access-link requests get a subscription URL on this same server; every other path gets a
        // one-element array holding the current device.
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.also { hits += it }
            // Length 0 selects chunked transfer, so the body size need not be known before
            // writing.
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use {
                it.write((if (path.endsWith("/access-link")) JSONObject().put("subscription_url", "$base/sub") else JSONArray().put(device)).toString().toByteArray())
            }
        }
        server.start()
        // Each default describes a matching, ready, active record, so each call changes one field
        // to provoke one refusal. It returns the thrown message, or null if prepare succeeds.
        fun failure(id: String = "d1", type: String = "ANDROID", status: String = "ACTIVE", hwid: Any = DeviceIdentity.hash(app)): String? {
            device = JSONObject().put("id", id).put("device_type", type).put("status", status).put("hwid_hash", hwid)
                .put("profile_ready", true).put("subscription_url", "$base/record")
            val session = AccountSession("anna@example.org", "sid=1", "csrf")
            // runBlocking bridges the suspend prepare call, and runCatching turns its exception
            // into the returned message.
            return runCatching { runBlocking { SubscriptionResolver.prepare(app, NexoraApiClient(base), session, "d1") } }.exceptionOrNull()?.message
        }
        try {
            // A list without device d1 is reported as no longer found.
            assertTrue(failure(id = "d2")!!.contains("больше не найдено"))
            // A revoked record is reported as inactive.
            assertTrue(failure(status = "REVOKED")!!.contains("неактивно"))
            assertTrue(failure(type = "ANDROID_TV")!!.contains("не подходит"))
            // A null hwid_hash means the slot is not yet bound.
            assertTrue(failure(hwid = JSONObject.NULL)!!.contains("ещё не привязан"))
            // A different 64-character hash means the slot is bound to another phone.
            assertTrue(failure(hwid = "0".repeat(64))!!.contains("к другому телефону"))
            // None of the refusals above reached the access-link endpoint, so each was decided
            // from the device record alone.
            assertTrue(hits.none { it.endsWith("/access-link") })
            // The record's http URL is passed over for the API's access link, itself refused as http.
            assertEquals("Subscription must use HTTPS", failure())
            // The last request was the access-link call for d1, which shows the record URL was not
            // used.
            assertEquals("/v1/account/devices/d1/access-link", hits.last())
        } finally {
            // Stopping with delay 0 frees the port even when an assertion failed.
            server.stop(0)
        }
    }

    @Test
    fun deviceBindingMigratesTheLegacyBindingOnceAndOnlyForItsEmail() {
        // The file the store reads, used directly to plant and inspect the older binding under the
        // keys email and device_id.
        val prefs = app.getSharedPreferences("nexora_device_binding", MODE_PRIVATE)
        // The planted e-mail has surrounding spaces and mixed case, which shows that matching
        // trims and ignores case.
        prefs.edit().putString("email", " Anna@Example.org ").putString("device_id", "dev-1").commit()
        val store = DeviceBindingStore(app)
        // A different e-mail does not match, so nothing is migrated and the legacy key stays in
        // place.
        assertNull(store.load("boris@example.org"))
        assertTrue(prefs.contains("device_id"))
        // The matching e-mail migrates the binding, and the next line shows both legacy keys
        // removed.
        assertEquals("dev-1", store.load("anna@example.org"))
        assertFalse(prefs.contains("email") || prefs.contains("device_id"))
        // Later loads read the migrated per-email entry, again ignoring spaces and case.
        assertEquals("dev-1", store.load(" ANNA@example.org"))
        store.save("boris@example.org", "dev-2")
        assertEquals("dev-2", store.load("Boris@Example.org"))
        // Saving for a second e-mail leaves the first binding intact.
        assertEquals("dev-1", store.load("anna@example.org"))
        // Clearing also drops a matching legacy binding, or the next load would migrate it back.
        prefs.edit().putString("email", "anna@example.org").putString("device_id", "dev-old").commit()
        store.clear("anna@example.org")
        // After clear, the re-planted legacy value is not migrated back, and the other account's
        // binding survives.
        assertNull(store.load("anna@example.org"))
        assertEquals("dev-2", store.load("boris@example.org"))
    }

    @Test
    fun sessionStoreRoundTripsEncryptedAndDropsAnUnreadableBlob() {
        // Registers an AndroidKeyStore provider from nexora.host when none is installed, so the
        // store's key operations have a provider under Robolectric.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(nexora.host.AndroidKeyStoreProvider())
        val store = SecureSessionStore(app)
        // The same file and key the store writes to, read directly to inspect and corrupt the
        // blob.
        val prefs = app.getSharedPreferences("nexora-secure-session", MODE_PRIVATE)
        assertNull(store.load())
        val session = AccountSession("anna@example.org", "sid=abc123", "csrf-9")
        store.save(session)
        val blob = prefs.getString("payload", null)!!
        // Neither the session id nor the e-mail may appear in the stored blob as plain text.
        assertFalse(blob.contains("abc123") || blob.contains("anna"))
        // A fresh store instance decrypts the saved blob to an equal session.
        assertEquals(session, SecureSessionStore(app).load())
        // A tampered ciphertext fails GCM's check and a non-JSON blob fails to parse: both read as
        // signed out and are removed.
        val envelope = JSONObject(blob)
        // The envelope is JSON holding a Base64 ciphertext. Flipping the lowest bit of its first
        // byte changes the data but keeps the Base64 and the JSON valid.
        val cipherText = Base64.decode(envelope.getString("ciphertext"), Base64.NO_WRAP)
        cipherText[0] = (cipherText[0].toInt() xor 1).toByte()
        val tampered = envelope.put("ciphertext", Base64.encodeToString(cipherText, Base64.NO_WRAP)).toString()
        // Each bad payload is written and then loaded: load returns null and the key is removed.
        listOf(tampered, "{not json").forEach { bad ->
            prefs.edit().putString("payload", bad).commit()
            assertNull(store.load())
            assertFalse(prefs.contains("payload"))
        }
    }
}
