/*
 * Value holder pairing country and city names with latitude and longitude.
 */
package site.talnenor.nexora.location

data class ServerLocationInfo(
    val countryCode: String,
    val countryName: String,
    val cityName: String,
    val latitude: Double,
    val longitude: Double,
)
