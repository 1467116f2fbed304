/*
 * Checks connectivity through the tunnel in a fixed order: it resolves nine host names, sends a
 * GET to nine matching HTTPS pages, then fetches the public IP as plain text. Each probe catches
 * its own errors and returns a DiagnosticCheck with the elapsed milliseconds, so a failing host
 * never ends the run. run() collects the results in order into a DiagnosticsReport.
 * runAndPublish() wraps run() with status calls to DiagnosticsBus. quickProbe() is a separate,
 * lighter check that stops at the first reachable URL. All network work runs on Dispatchers.IO.
 */
package site.talnenor.nexora.vpn

import android.util.Log
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Диагностика трафика через VPN-туннель NEXORA.
 *
 * Пошагово проверяет DNS, HTTP(S) и определяет внешний IP,
 * под которым вышли в интернет. Результаты пишутся в logcat под тегом NEXORA_DIAG.
 *
 * Вызывается в корутине (IO-запросы переносятся на Dispatchers.IO).
 */
object TrafficDiagnostics {
    private const val TAG = "NEXORA_DIAG"

    /** Сервис, возвращающий внешний IP в виде простого текста. */
    private const val EXTERNAL_IP_URL = "https://api.ipify.org"

    /** Быстрые HTTP(S)-пробы для фоновой проверки связности. */
    private val QUICK_PROBE_URLS: List<String> = listOf(
        "https://www.gstatic.com/generate_204",
        "https://www.google.com/generate_204",
    )

    /** Полный прогон с публикацией статуса и результата в [DiagnosticsBus]. */
    suspend fun runAndPublish(): DiagnosticsReport {
        // The running status is published before any probe starts, so observers see it even when
        // run() throws at once.
        DiagnosticsBus.running()
        return try {
            val report = run()
            DiagnosticsBus.success(report)
            report
        } catch (error: Throwable) {
            // Throwable is caught, so coroutine cancellation also reaches fail() here. Every error
            // is rethrown afterwards, so the caller still gets the exception and no report.
            DiagnosticsBus.fail(error)
            throw error
        }
    }

    /** Полный прогон: DNS → HTTP → внешний IP. Результаты дополнительно дублируются в logcat. */
    suspend fun run(): DiagnosticsReport = withContext(Dispatchers.IO) {
        Log.i(TAG, "SELFTEST_START")

        // Order is kept: nine DNS checks, then nine HTTPS checks, then the egress check, for 19
        // entries in all.
        val checks = ArrayList<DiagnosticCheck>()

        // DNS.
        for ((label, host) in listOf(
            "DNS · Яндекс" to "yandex.ru",
            "DNS · VK" to "vk.com",
            "DNS · YouTube" to "www.youtube.com",
            "DNS · Google" to "www.google.com",
            "DNS · Speedtest" to "www.speedtest.net",
            "DNS · МТС" to "mts.ru",
            "DNS · Госуслуги" to "gosuslugi.ru",
            "DNS · Pinterest" to "pinterest.com",
            "DNS · Instagram" to "instagram.com",
        )) {
            // Lookups run one after another, so the DNS stage takes the sum of all lookup times.
            checks += probeDns(label, host)
        }

        // HTTP(S).
        for ((label, name, url) in listOf(
            Triple("HTTPS · Яндекс", "yandex", "https://yandex.ru/"),
            Triple("HTTPS · VK", "vk", "https://vk.com/"),
            Triple("HTTPS · YouTube", "youtube", "https://www.youtube.com/"),
            Triple("HTTPS · Google", "google", "https://www.google.com/generate_204"),
            Triple("HTTPS · Speedtest", "speedtest", "https://www.speedtest.net/"),
            Triple("HTTPS · МТС", "mts", "https://www.mts.ru/"),
            Triple("HTTPS · Госуслуги", "gosuslugi", "https://www.gosuslugi.ru/"),
            Triple("HTTPS · Pinterest", "pinterest", "https://www.pinterest.com/"),
            Triple("HTTPS · Instagram", "instagram", "https://www.instagram.com/"),
        )) {
            // The short name only keys the log lines; the label goes into the report.
            checks += probeHttp(label, name, url)
        }

        // Внешний IP.
        val (ipCheck, egressIp) = probeEgressIp()
        // egressIp stays null when the request failed or the body was blank.
        checks += ipCheck

        val report = DiagnosticsReport(checks = checks, egressIp = egressIp)
        Log.i(
            TAG,
            "SELFTEST_DONE passed=${report.passed} failed=${report.failed} " +
                "egress=${report.egressIp ?: ""}",
        )
        report
    }

    /**
     * Лёгкая проба связности через туннель. Возвращает `true`, как только
     * хотя бы одна из [QUICK_PROBE_URLS] отвечает кодом 200..399.
     * Ничего не пишет в лог.
     */
    suspend fun quickProbe(): Boolean = withContext(Dispatchers.IO) {
        // URLs are tried in list order. The first success returns at once without trying the rest.
        // If every URL fails, the result is false.
        for (urlString in QUICK_PROBE_URLS) {
            // Any exception, including a timeout or a malformed response, only marks this URL as
            // failed, and the loop moves to the next one.
            val ok = runCatching {
                val connection = URL(urlString).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "GET"
                    // Each URL can wait up to 4 s to connect and 4 s to read, so two failing URLs
                    // can take about 16 s.
                    connection.connectTimeout = 4_000
                    connection.readTimeout = 4_000
                    // With redirects off, a 3xx answer is judged as it comes, and the 200..399
                    // range accepts it.
                    connection.instanceFollowRedirects = false
                    connection.useCaches = false
                    connection.setRequestProperty("User-Agent", "NEXORA-Health/1")
                    val code = connection.responseCode
                    code in 200..399
                } finally {
                    connection.disconnect()
                }
            }.getOrElse { false }
            if (ok) return@withContext true
        }
        false
    }

    private fun probeDns(label: String, host: String): DiagnosticCheck {
        val started = System.currentTimeMillis()
        return try {
            // An unresolvable host throws here, and the catch below turns that into a failed
            // check.
            val addresses = InetAddress.getAllByName(host)
                .mapNotNull { it.hostAddress }
                .filter { it.isNotBlank() }
            val elapsed = System.currentTimeMillis() - started
            // Only the first three addresses are shown; for example, five resolved addresses give
            // the first three joined by ", ". The ok flag still depends on the full list.
            val ips = addresses.take(3).joinToString(", ").ifBlank { "нет адресов" }
            Log.i(TAG, "DNS host=$host ms=$elapsed ips=$ips")
            DiagnosticCheck(
                name = label,
                ok = addresses.isNotEmpty(),
                detail = ips,
                durationMs = elapsed,
            )
        } catch (error: Throwable) {
            val elapsed = System.currentTimeMillis() - started
            Log.e(TAG, "DNS_FAIL host=$host ms=$elapsed error=${error.javaClass.simpleName}:${error.message}")
            DiagnosticCheck(
                name = label,
                ok = false,
                detail = error.message ?: error.javaClass.simpleName,
                durationMs = elapsed,
            )
        }
    }

    private fun probeHttp(label: String, hostKey: String, urlString: String): DiagnosticCheck {
        val started = System.currentTimeMillis()
        // -1 marks "no response". code stays -1 when the exception comes before the status line is
        // read. contentLength is also -1 when the server sends no length.
        var code = -1
        var contentLength = -1L
        var error: Throwable? = null

        try {
            val connection = URL(urlString).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "GET"
                connection.connectTimeout = 8_000
                connection.readTimeout = 8_000
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.setRequestProperty("User-Agent", "NEXORA-Diagnostics/1")
                code = connection.responseCode
                // The length only goes to the log, not into the check.
                contentLength = connection.contentLengthLong
            } finally {
                connection.disconnect()
            }
        } catch (e: Throwable) {
            error = e
            Log.e(TAG, "HTTP_FAIL name=$hostKey error=${e.javaClass.simpleName}:${e.message}")
        }

        val elapsed = System.currentTimeMillis() - started
        // The HTTP line is logged only when a status code arrived; failures were already logged as
        // HTTP_FAIL.
        if (code >= 0) {
            Log.i(TAG, "HTTP name=$hostKey code=$code ms=$elapsed len=$contentLength")
        }

        // For example, 204 and 302 pass, 404 fails, and -1 (no response) fails.
        val ok = code in 200..399
        val detail = when {
            // A received status code takes priority over any error message in the detail text.
            code >= 0 -> "HTTP $code"
            error != null -> error.message ?: "нет ответа"
            else -> "нет ответа"
        }
        return DiagnosticCheck(name = label, ok = ok, detail = detail, durationMs = elapsed)
    }

    private fun probeEgressIp(): Pair<DiagnosticCheck, String?> {
        val started = System.currentTimeMillis()
        // The connection is declared outside the try so the finally block can disconnect it even
        // when reading the body throws.
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(EXTERNAL_IP_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8_000
                readTimeout = 8_000
                useCaches = false
            }
            val code = connection.responseCode
            // The body is read only for 2xx responses, then trimmed and capped at 80 characters.
            // Any other code gives an empty body.
            val body = if (code in 200..299) {
                connection.inputStream.bufferedReader().use { it.readText() }.trim().take(80)
            } else {
                ""
            }
            val elapsed = System.currentTimeMillis() - started
            Log.i(TAG, "EGRESS code=$code ms=$elapsed ip=$body")
            // ok needs both a 2xx code and a non-blank body. For example, 200 with an empty body
            // gives ok = false, detail "HTTP 200" and a null IP.
            val ok = code in 200..299 && body.isNotBlank()
            val detail = body.ifBlank { "HTTP $code" }
            DiagnosticCheck(name = "Внешний IP", ok = ok, detail = detail, durationMs = elapsed) to
                (body.takeIf { it.isNotBlank() })
        } catch (error: Throwable) {
            val elapsed = System.currentTimeMillis() - started
            Log.e(TAG, "EGRESS_FAIL ms=$elapsed error=${error.javaClass.simpleName}:${error.message}")
            DiagnosticCheck(
                name = "Внешний IP",
                ok = false,
                detail = error.message ?: error.javaClass.simpleName,
                durationMs = elapsed,
            ) to null
        } finally {
            connection?.disconnect()
        }
    }
}
