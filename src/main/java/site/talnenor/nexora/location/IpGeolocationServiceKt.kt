@file:JvmName("IpGeolocationServiceKt")

package site.talnenor.nexora.location

import org.json.JSONObject

/**
 * A missing network identity is stored as an empty string and read back as null.
 */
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

fun locationFromJson(value: JSONObject): ApproximateIpLocation? {
    val latitude = value.optDouble("latitude", Double.NaN)
    val longitude = value.optDouble("longitude", Double.NaN)
    val ip = value.optString("ip").trim()
    val observedAt = value.optLong("observed_at")
    // Entries without an address, with a non-positive timestamp or with invalid coordinates are
    // discarded rather than partly restored.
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
