package site.talnenor.nexora.routing

import java.net.HttpURLConnection
import java.net.URL
import site.talnenor.nexora.account.NexoraApiClient

/**
 * Reads the current policy from the account API host. No session is needed. Blocking: callers run
 * it off the main thread.
 */
class RoutingPolicyClient(
    private val baseUrl: String = NexoraApiClient.DEFAULT_BASE_URL,
) {
    /**
     * Throws on a non-200 status or a body RoutingPolicyCodec cannot decode.
     */
    fun fetch(): RoutingPolicy {
        val connection = URL(baseUrl.trimEnd('/') + "/v1/routing/policy").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 8000
            connection.readTimeout = 12000
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "NEXORA-Android/0.1")
            val status = connection.responseCode
            check(status == HttpURLConnection.HTTP_OK) { "routing policy HTTP $status" }
            return RoutingPolicyCodec.decode(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }
}
