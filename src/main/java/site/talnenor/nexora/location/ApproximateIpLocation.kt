package site.talnenor.nexora.location

/**
 * Approximate location derived from a public IP address.
 *
 * City-level public IP geolocation is NOT exact GPS and must stay clearly
 * labeled approximate in the UI.
 */
data class ApproximateIpLocation(
    val ip: String,
    val displayName: String,
    val city: String,
    val countryCode: String,
    val countryName: String,
    val latitude: Double,
    val longitude: Double,
    val observedAtMillis: Long = 0L,
    val networkIdentity: String? = null,
    val source: String = DEFAULT_SOURCE,
) {
    private companion object {
        /**
         * Used when no provider is passed for source; it is private, so callers cannot reference
         * it directly.
         */
        const val DEFAULT_SOURCE = "ipapi.co"
    }
}
