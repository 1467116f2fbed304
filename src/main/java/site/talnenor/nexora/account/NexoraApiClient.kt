/*
 * Client for an HTTP JSON account API, built on HttpURLConnection. Each public call follows the
 * same steps: open a configured connection, optionally write a JSON body, read the reply through
 * readBody (which turns non-2xx statuses into ApiError), map the fields into a result object, and
 * disconnect in finally. login is the only call here that builds an AccountSession, from the
 * Set-Cookie headers and the csrf_token field. Later calls pass that session back, so open sends
 * the cookie and, when asked, the CSRF header. fetchSubscription instead fetches an absolute HTTPS
 * URL, and the class holds no mutable state of its own.
 */
package site.talnenor.nexora.account

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * The trailing-slash trim applies only to the default value; a baseUrl passed in is used as given,
 * and every path appended in open already begins with '/'.
 */
class NexoraApiClient(
    private val baseUrl: String = DEFAULT_BASE_URL.trimEnd('/'),
) {
    /**
     * Sends the email trimmed and the password untouched, while linkCode is trimmed and becomes
     * JSON null when it is absent or blank (for example "  " → null); nothing is returned, so
     * failure shows only as an exception.
     */
    fun register(email: String, password: String, linkCode: String? = null) {
        val connection = open("/v1/auth/register", "POST")
        try {
            JSONObject()
                .put("email", email.trim())
                .put("password", password)
                .put("link_code", linkCode?.trim()?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                .also { writeJson(connection, it) }
            // The parsed body is discarded; the call is there so a non-2xx status throws ApiError,
            // and a 2xx body that is not a JSON object, including an empty one, throws
            // JSONException.
            readJsonObject(connection)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Same request pattern as register, with only the trimmed email in the body and the reply read
     * solely for its status.
     */
    fun resendVerification(email: String) {
        val connection = open("/v1/auth/resend-verification", "POST")
        try {
            JSONObject().put("email", email.trim()).also { writeJson(connection, it) }
            readJsonObject(connection)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Same pattern again: the trimmed email is posted and a success reply is parsed but unused.
     */
    fun requestPasswordReset(email: String) {
        val connection = open("/v1/auth/request-password-reset", "POST")
        try {
            JSONObject().put("email", email.trim()).also { writeJson(connection, it) }
            readJsonObject(connection)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The session email is taken from the response, not from the argument, and getString throws if
     * email or csrf_token is missing from the reply.
     */
    fun login(email: String, password: String): AccountSession {
        val connection = open("/v1/auth/login", "POST")
        return try {
            JSONObject()
                .put("email", email.trim())
                .put("password", password)
                .also { writeJson(connection, it) }
            val response = readJsonObject(connection)
            // Headers are read after readJsonObject, which has already fetched the status, so the
            // Set-Cookie fields of a successful response are in place.
            val cookies = extractCookies(connection)
            // A blank result means no Set-Cookie header carried a name=value pair; error throws
            // IllegalStateException, so no session without cookies is ever returned.
            if (cookies.isBlank()) error("Server did not return an account session")
            AccountSession(
                email = response.getString("email"),
                cookieHeader = cookies,
                csrfToken = response.getString("csrf_token"),
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * requireCsrf makes open add X-CSRF-Token, and the body sent is the empty object "{}".
     */
    fun logout(session: AccountSession) {
        val connection = open("/v1/auth/logout", "POST", session, requireCsrf = true)
        try {
            writeJson(connection, JSONObject())
            readJsonObject(connection)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Missing counts default to 0, traffic_unlimited to false and traffic_available to true; the
     * nullable fields become null when absent, JSON null, blank or the text "null".
     */
    fun accountSnapshot(session: AccountSession): AccountSnapshot {
        val connection = open("/v1/account/summary", "GET", session)
        return try {
            val response = readJsonObject(connection)
            AccountSnapshot(
                subscriptionStatus = response.optNullableString("subscription_status"),
                planName = response.optNullableString("plan_name"),
                accessValidUntil = response.optNullableString("access_valid_until"),
                daysRemaining = response.optNullableInt("days_remaining"),
                deviceLimit = response.optInt("device_limit", 0),
                activeDevices = response.optInt("active_devices", 0),
                trafficLimitBytes = response.optNullableLong("traffic_limit_bytes"),
                trafficUsedBytes = response.optNullableLong("traffic_used_bytes"),
                lifetimeTrafficUsedBytes = response.optNullableLong("lifetime_traffic_used_bytes"),
                trafficUnlimited = response.optBoolean("traffic_unlimited", false),
                trafficAvailable = response.optBoolean("traffic_available", true),
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * email is mandatory and throws JSONException when absent, while the flags default to false.
     */
    fun accountIdentity(session: AccountSession): AccountIdentity {
        val connection = open("/v1/account/me", "GET", session)
        return try {
            val response = readJsonObject(connection)
            AccountIdentity(
                email = response.getString("email"),
                emailVerified = response.optBoolean("email_verified", false),
                telegramLinked = response.optBoolean("telegram_linked", false),
                telegramUsername = response.optNullableString("telegram_username"),
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * expiresInSeconds falls back to 900 when the server omits expires_in_seconds.
     */
    fun telegramLinkCode(session: AccountSession): TelegramLinkCode {
        val connection = open("/v1/account/telegram-link-code", "POST", session, requireCsrf = true)
        return try {
            writeJson(connection, JSONObject())
            val response = readJsonObject(connection)
            TelegramLinkCode(
                code = response.getString("code"),
                expiresInSeconds = response.optInt("expires_in_seconds", 900),
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Sent without a session, so no cookie goes out; one item missing id, code or name throws and
     * no list is returned.
     */
    fun plans(): List<NexoraPlan> {
        val connection = open("/v1/plans", "GET")
        return try {
            val response = readJsonArray(connection)
            buildList {
                // device_limit and duration_days default to 1, not 0, when an item leaves them
                // out.
                for (index in 0 until response.length()) {
                    val item = response.getJSONObject(index)
                    add(
                        NexoraPlan(
                            id = item.getString("id"),
                            code = item.getString("code"),
                            name = item.getString("name"),
                            deviceLimit = item.optInt("device_limit", 1),
                            durationDays = item.optInt("duration_days", 1),
                            trafficLimitBytes = item.optNullableLong("traffic_limit_bytes"),
                            priceMinor = item.optNullableLong("price_minor"),
                            currency = item.optNullableString("currency"),
                        ),
                    )
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Every element must be a JSON object with the fields parseDevice requires, or the whole call
     * throws.
     */
    fun devices(session: AccountSession): List<NexoraDevice> {
        val connection = open("/v1/account/devices", "GET", session)
        return try {
            val response = readJsonArray(connection)
            buildList {
                for (index in 0 until response.length()) {
                    add(parseDevice(response.getJSONObject(index)))
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    fun createDevice(
        session: AccountSession,
        deviceType: String,
        displayName: String,
        hwidHash: String,
    ): NexoraDevice {
        // The type check throws IllegalArgumentException before any connection is opened, so an
        // unsupported type sends no request.
        require(deviceType == "ANDROID" || deviceType == "ANDROID_TV") {
            "Unsupported NEXORA Android device type"
        }
        val connection = open("/v1/account/devices", "POST", session, requireCsrf = true)
        return try {
            JSONObject()
                .put("device_type", deviceType)
                .put("display_name", displayName)
                .put("hwid_hash", hwidHash)
                .also { writeJson(connection, it) }
            parseDevice(readJsonObject(connection))
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Only hwid_hash is sent; the device is named by the path, and the server's updated device is
     * returned.
     */
    fun bindAndroidDevice(
        session: AccountSession,
        deviceId: String,
        hwidHash: String,
    ): NexoraDevice {
        val connection = open("/v1/account/devices/$deviceId/bind", "POST", session, requireCsrf = true)
        return try {
            JSONObject()
                .put("hwid_hash", hwidHash)
                .also { writeJson(connection, it) }
            parseDevice(readJsonObject(connection))
        } finally {
            connection.disconnect()
        }
    }

    fun renameDevice(
        session: AccountSession,
        deviceId: String,
        displayName: String,
    ): NexoraDevice {
        val connection = open("/v1/account/devices/$deviceId/rename", "PATCH", session, requireCsrf = true)
        return try {
            JSONObject()
                .put("display_name", displayName.trim().take(120))
                .also { writeJson(connection, it) }
            parseDevice(readJsonObject(connection))
        } finally {
            connection.disconnect()
        }
    }

    fun revokeDevice(
        session: AccountSession,
        deviceId: String,
    ): NexoraDevice {
        // Revocation posts "{}" and returns the device as the server reports it afterwards.
        val connection = open("/v1/account/devices/$deviceId/revoke", "POST", session, requireCsrf = true)
        return try {
            writeJson(connection, JSONObject())
            parseDevice(readJsonObject(connection))
        } finally {
            connection.disconnect()
        }
    }

    fun deviceSubscriptionUrl(
        session: AccountSession,
        deviceId: String,
    ): String {
        val connection = open("/v1/account/devices/$deviceId/access-link", "GET", session)
        return try {
            // Throws JSONException if the reply has no subscription_url.
            readJsonObject(connection).getString("subscription_url")
        } finally {
            connection.disconnect()
        }
    }

    fun payments(
        session: AccountSession,
        limit: Int = 20,
    ): List<NexoraPaymentHistory> {
        // limit goes into the query string as given, 20 by default.
        val connection = open("/v1/account/payments?limit=$limit", "GET", session)
        return try {
            val response = readJsonArray(connection)
            buildList {
                for (index in 0 until response.length()) {
                    val item = response.getJSONObject(index)
                    add(
                        NexoraPaymentHistory(
                            id = item.getString("id"),
                            planName = item.optNullableString("plan_name"),
                            amountMinor = item.optLong("amount_minor", 0L),
                            discountAmountMinor = item.optLong("discount_amount_minor", 0L),
                            currency = item.optString("currency", "RUB"),
                            status = item.optString("status", "UNKNOWN"),
                            createdAt = item.optNullableString("created_at"),
                            confirmedAt = item.optNullableString("confirmed_at"),
                        ),
                    )
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    fun promoHistory(
        session: AccountSession,
        limit: Int = 20,
    ): List<NexoraPromoHistory> {
        val connection = open("/v1/account/promos?limit=$limit", "GET", session)
        return try {
            val response = readJsonArray(connection)
            buildList {
                for (index in 0 until response.length()) {
                    val item = response.getJSONObject(index)
                    add(
                        NexoraPromoHistory(
                            redemptionId = item.getString("redemption_id"),
                            name = item.optNullableString("batch_name") ?: item.optNullableString("promotion_name"),
                            kind = item.optNullableString("kind"),
                            percentOff = item.optNullableDouble("percent_off"),
                            amountOffMinor = item.optNullableLong("amount_off_minor"),
                            currency = item.optNullableString("currency"),
                            bonusDays = item.optNullableInt("bonus_days"),
                            redeemedAt = item.optNullableString("redeemed_at"),
                        ),
                    )
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    fun applyPromo(
        session: AccountSession,
        planId: String,
        code: String,
        idempotencyKey: String,
    ): NexoraPromoActivation {
        val connection = open("/v1/account/promo", "POST", session, requireCsrf = true)
        return try {
            JSONObject()
                .put("plan_id", planId)
                .put("code", code.trim().uppercase())
                .put("idempotency_key", idempotencyKey)
                .also { writeJson(connection, it) }
            val response = readJsonObject(connection)
            NexoraPromoActivation(
                expiresAt = response.optNullableString("expires_at"),
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Bypasses readBody because the success body is binary PNG data, while an error body is still
     * read as text to find a message.
     */
    fun deviceQrPng(
        session: AccountSession,
        deviceId: String,
    ): ByteArray {
        val connection = open("/v1/account/devices/$deviceId/qr", "GET", session)
        return try {
            // This replaces the JSON Accept set by open and must come before responseCode, since
            // reading the status sends the request.
            connection.setRequestProperty("Accept", "image/png")
            val status = connection.responseCode
            if (status !in 200..299) {
                // errorStream can be null, in which case the message comes from the fallback text.
                val body = connection.errorStream?.let(::readText).orEmpty()
                throw ApiError(status, errorMessage(body, "Не удалось получить QR профиля"))
            }
            // The whole image is read into memory as one byte array.
            connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    fun checkout(
        session: AccountSession,
        planId: String,
        idempotencyKey: String,
        promotionCode: String? = null,
    ): NexoraCheckout {
        val connection = open("/v1/account/checkout", "POST", session, requireCsrf = true)
        return try {
            JSONObject()
                .put("plan_id", planId)
                .put("idempotency_key", idempotencyKey)
                .put("promotion_code", promotionCode?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                .also { writeJson(connection, it) }
            val response = readJsonObject(connection)
            NexoraCheckout(
                id = response.getString("id"),
                status = response.getString("status"),
                checkoutUrl = response.optNullableString("checkout_url"),
                amountMinor = response.optLong("amount_minor", 0L),
                currency = response.optString("currency", "RUB"),
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Opens its own connection instead of calling open, so no cookie, CSRF token or JSON
     * Content-Type is sent to the subscription host.
     */
    fun fetchSubscription(subscriptionUrl: String): String {
        if (!subscriptionUrl.startsWith("https://")) throw IllegalArgumentException("Subscription must use HTTPS")
        val connection = URL(subscriptionUrl).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 8000
            connection.readTimeout = 12000
            // With redirects off, a 3xx reply falls outside 200..299 and becomes ApiError rather
            // than being followed.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "text/plain, application/json;q=0.9, */*;q=0.5")
            connection.setRequestProperty("User-Agent", "NEXORA-Android/0.1")
            val status = connection.responseCode
            if (status !in 200..299) throw ApiError(status, "Не удалось получить профиль устройства")
            val body = readText(connection.inputStream)
            if (body.isBlank()) error("Профиль устройства пуст")
            // The limit counts characters after the whole body is read, not bytes on the wire; the
            // ceiling is 16 × 1024 × 1024 = 16,777,216 characters.
            if (body.length > MAX_SUBSCRIPTION_CHARS) error("Профиль устройства слишком большой")
            body
        } finally {
            connection.disconnect()
        }
    }

    /**
     * id, device_type and status are mandatory and throw JSONException when missing; every other
     * field may be null or falls back to its default.
     */
    private fun parseDevice(item: JSONObject) = NexoraDevice(
        id = item.getString("id"),
        type = item.getString("device_type"),
        displayName = item.optNullableString("display_name"),
        hwidHash = item.optNullableString("hwid_hash"),
        status = item.getString("status"),
        profileReady = item.optBoolean("profile_ready", false),
        profileStatus = item.optNullableString("profile_status"),
        subscriptionUrl = item.optNullableString("subscription_url"),
        trafficUsedBytes = item.optNullableLong("traffic_used_bytes"),
        lifetimeTrafficUsedBytes = item.optNullableLong("lifetime_traffic_used_bytes"),
        firstConnectedAt = item.optNullableString("first_connected_at"),
        onlineAt = item.optNullableString("online_at"),
        accessValidUntil = item.optNullableString("access_valid_until"),
        createdAt = item.optNullableString("created_at"),
        hwidLimit = item.optNullableInt("hwid_limit"),
    )

    /**
     * optString returns "" for a missing key; the "null" check catches JSON null rendered as text
     * as well as a literal "null" string, so {"plan_name":null} yields null.
     */
    private fun JSONObject.optNullableString(name: String): String? =
        optString(name).takeIf { it.isNotBlank() && it != "null" }

    /**
     * Accepts a JSON number or a numeric string: 3.9 becomes 3 by truncation, "7" becomes 7, and
     * "abc" or a missing key becomes null.
     */
    private fun JSONObject.optNullableInt(name: String): Int? =
        opt(name).takeIf { it != null && it != JSONObject.NULL }?.let { value ->
            when (value) {
                is Number -> value.toInt()
                else -> value.toString().toIntOrNull()
            }
        }

    /**
     * Works like optNullableInt but keeps fractions, so "12.5" becomes 12.5.
     */
    private fun JSONObject.optNullableDouble(name: String): Double? =
        opt(name).takeIf { it != null && it != JSONObject.NULL }?.let { value ->
            when (value) {
                is Number -> value.toDouble()
                else -> value.toString().toDoubleOrNull()
            }
        }

    /**
     * A numeric string with a fraction such as "1.5" gives null through toLongOrNull, while the
     * number 1.5 gives 1.
     */
    private fun JSONObject.optNullableLong(name: String): Long? =
        opt(name).takeIf { it != null && it != JSONObject.NULL }?.let { value ->
            when (value) {
                is Number -> value.toLong()
                else -> value.toString().toLongOrNull()
            }
        }

    /**
     * Only configures the connection; no request is sent until writeJson gets the output stream or
     * a caller reads responseCode, which is why every header is set here.
     */
    private fun open(
        path: String,
        method: String,
        session: AccountSession? = null,
        requireCsrf: Boolean = false,
    ): HttpURLConnection {
        // The path is appended directly to baseUrl, so query strings such as ?limit= come in
        // through path.
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 8000
        connection.readTimeout = 12000
        // Redirects are not followed, so a 3xx reply reaches readBody and is thrown as ApiError.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("User-Agent", "NEXORA-Android/0.1")
        // The cookie goes out only with a session, and the CSRF header only when a session is
        // present and requireCsrf is true.
        if (session != null) {
            connection.setRequestProperty("Cookie", session.cookieHeader)
            if (requireCsrf) {
                connection.setRequestProperty("X-CSRF-Token", session.csrfToken)
            }
        }
        return connection
    }

    /**
     * doOutput must be set before the output stream is requested.
     */
    private fun writeJson(connection: HttpURLConnection, body: JSONObject) {
        connection.doOutput = true
        // Closing the writer flushes the body before readBody asks for the status.
        connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body.toString()) }
    }

    private fun readJsonObject(connection: HttpURLConnection): JSONObject = JSONObject(readBody(connection))

    private fun readJsonArray(connection: HttpURLConnection): JSONArray = JSONArray(readBody(connection))

    /**
     * Reading responseCode completes the request; a 2xx reply is read from inputStream, anything
     * else from errorStream, which may be null and then gives "".
     */
    private fun readBody(connection: HttpURLConnection): String {
        val status = connection.responseCode
        val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.let(::readText)
            .orEmpty()
        // For example, a 404 with body {"detail":"Not found"} throws ApiError(404, "Not found"),
        // while a 500 with an empty body uses the fallback text.
        if (status !in 200..299) {
            throw ApiError(status, errorMessage(body, "Ошибка сервера"))
        }
        return body
    }

    private fun readText(stream: InputStream): String =
        stream.bufferedReader(Charsets.UTF_8).use { it.readText() }

    /**
     * An empty or non-JSON body makes the JSONObject constructor throw, which runCatching turns
     * into null; a missing or blank detail also falls back.
     */
    private fun errorMessage(body: String, fallback: String): String =
        runCatching { JSONObject(body).optString("detail") }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: fallback

    // Joins the name=value parts of all Set-Cookie headers into a single Cookie header value.
    private fun extractCookies(connection: HttpURLConnection): String =
        connection.headerFields.entries
            .filter { it.key?.equals("Set-Cookie", ignoreCase = true) == true }
            .flatMap { it.value.orEmpty() }
            .mapNotNull { cookie -> cookie.substringBefore(';').trim().takeIf { it.contains('=') } }
            .joinToString("; ")

    companion object {
        // The account API host; RoutingPolicyClient reads the routing policy from it too.
        const val DEFAULT_BASE_URL = "https://api.service.example"
        // Caps the subscription body size checked in fetchSubscription.
        private const val MAX_SUBSCRIPTION_CHARS = 16 * 1024 * 1024
    }
}
