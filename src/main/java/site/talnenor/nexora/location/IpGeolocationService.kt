/*
 * Looks up an approximate location, either for the device's own public address or for a given
 * host, through the ipapi.co JSON service, always over one specific Android Network. Both public
 * lookups run on the IO dispatcher and funnel into query. query sends one GET, validates the reply
 * and builds an ApproximateIpLocation. Any failure becomes null, while coroutine cancellation is
 * rethrown. locationToJson and locationFromJson share the same key names, so a stored record can
 * be read back.
 */
package site.talnenor.nexora.location

import android.net.InetAddresses
import android.net.Network
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

object IpGeolocationService {
    /**
     * Passing no ip makes the service report the address the request came from on that network;
     * networkIdentity is only carried into the result.
     */
    suspend fun getCurrent(
        network: Network,
        networkIdentity: String?
    ): ApproximateIpLocation? = withContext(Dispatchers.IO) {
        query(ip = null, network = network, networkIdentity = networkIdentity)
    }

    suspend fun get(hostOrIp: String, network: Network): ApproximateIpLocation? = withContext(Dispatchers.IO) {
        try {
            ensureActive()
            // Names are resolved through the given network, and the first public address in the
            // returned order wins; if none qualifies the result is null.
            val address = network.getAllByName(hostOrIp).firstOrNull(::isPublicAddress)
            // Dropping any "%zone" suffix keeps the literal usable in the URL path and in the
            // later address comparison.
            val resolvedIp = address?.hostAddress?.substringBefore('%') ?: return@withContext null
            query(ip = resolvedIp, network = network, networkIdentity = null)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
    }

    private fun isPublicAddress(address: InetAddress): Boolean =
        !address.isAnyLocalAddress &&
            !address.isLoopbackAddress &&
            !address.isLinkLocalAddress &&
            !address.isSiteLocalAddress &&
            !address.isMulticastAddress

    private suspend fun query(
        ip: String?,
        network: Network,
        networkIdentity: String?
    ): ApproximateIpLocation? {
        val path = ip?.let { "${URLEncoder.encode(it, "UTF-8")}/json/" } ?: "json/"
        var connection: HttpURLConnection? = null
        return try {
            currentCoroutineContext().ensureActive()
            connection = (network.openConnection(
                URL("https://ipapi.co/$path")
            ) as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 4_000
                readTimeout = 4_000
                // Redirects are not followed, so a 3xx reply fails the 200..299 check below and
                // yields null.
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("User-Agent", "NEXORA-Android/0.1")
                setRequestProperty("Accept", "application/json")
            }
            if (connection.responseCode !in 200..299) return null
            val text = BufferedReader(
                InputStreamReader(connection.inputStream, Charsets.UTF_8)
            ).use { reader ->
                val response = reader.readText()
                // The whole body is read first and then discarded if it exceeds 32768 characters.
                if (response.length > 32 * 1024) return null
                response
            }
            val json = JSONObject(text)
            currentCoroutineContext().ensureActive()
            if (json.optBoolean("error")) return null
            val resolvedIp = json.optString("ip").trim()
            // Missing coordinates default to NaN and go to validCoordinates with that value.
            val latitude = json.optDouble("latitude", Double.NaN)
            val longitude = json.optDouble("longitude", Double.NaN)
            if (!InetAddresses.isNumericAddress(resolvedIp) ||
                !WorldMapProjection.validCoordinates(latitude, longitude)
            ) {
                return null
            }
            // When a specific ip was asked for, the echoed ip must be the same address. Comparison
            // is numeric, so "2001:db8::1" matches "2001:0db8:0:0::1".
            if (ip != null && !sameAddress(ip, resolvedIp)) return null
            val countryCode = json.optString("country_code").trim().uppercase(Locale.ROOT)
            val countryName = json.optString("country_name").trim()
            val localizedCountry = localizedCountry(countryCode, countryName)
            val city = json.optString("city").trim()
            // A blank city leaves displayName as just the country.
            ApproximateIpLocation(
                ip = resolvedIp,
                displayName = listOf(city, localizedCountry)
                    .filter(String::isNotBlank)
                    .joinToString(", "),
                city = city,
                countryCode = countryCode,
                countryName = localizedCountry,
                latitude = latitude,
                longitude = longitude,
                observedAtMillis = System.currentTimeMillis(),
                networkIdentity = networkIdentity
            )
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        } finally {
            // Running in finally releases the connection on every path, including the early
            // returns.
            connection?.disconnect()
        }
    }

    /**
     * If either string fails to parse, the result is false.
     */
    private fun sameAddress(expected: String, actual: String): Boolean =
        runCatching {
            InetAddresses.parseNumericAddress(expected) ==
                InetAddresses.parseNumericAddress(actual)
        }.getOrDefault(false)

    /**
     * A known ISO code is rendered as a country name in the "ru" locale. Otherwise the service's
     * country_name is used, then a fixed label.
     */
    private fun localizedCountry(code: String, fallback: String): String {
        val display = if (code in Locale.getISOCountries()) {
            Locale.Builder().setRegion(code).build()
                .getDisplayCountry(Locale.forLanguageTag("ru"))
        } else {
            ""
        }
        return display.ifBlank { fallback.ifBlank { "Страна не определена" } }
    }

}

fun locationToJson(value: ApproximateIpLocation): JSONObject =
    JSONObject()
        .put("ip", value.ip)
        .put("city", value.city)
        .put("country_code", value.countryCode)
        .put("country_name", value.countryName)
        .put("latitude", value.latitude)
        .put("longitude", value.longitude)
        .put("observed_at", value.observedAtMillis)
        .put("network", value.networkIdentity ?: "")
        .put("source", value.source)

/**
 * Rejects a blank ip, a missing or non-positive observed_at (optLong gives 0 when absent) and
 * invalid coordinates. A blank "network" becomes null, mirroring the "" that locationToJson
 * writes. source defaults to "ipapi.co".
 */
fun locationFromJson(value: JSONObject): ApproximateIpLocation? {
    val latitude = value.optDouble("latitude", Double.NaN)
    val longitude = value.optDouble("longitude", Double.NaN)
    val ip = value.optString("ip").trim()
    val observedAt = value.optLong("observed_at")
    if (ip.isBlank() || observedAt <= 0L || !WorldMapProjection.validCoordinates(latitude, longitude)) {
        return null
    }
    val city = value.optString("city").trim()
    val country = value.optString("country_name").trim()
    return ApproximateIpLocation(
        ip = ip,
        displayName = listOf(city, country).filter(String::isNotBlank).joinToString(", "),
        city = city,
        countryCode = value.optString("country_code"),
        countryName = country,
        latitude = latitude,
        longitude = longitude,
        observedAtMillis = observedAt,
        networkIdentity = value.optString("network").ifBlank { null },
        source = value.optString("source", "ipapi.co")
    )
}
