/*
 * Extracts only the display names of vless and trojan lines from subscription text, decoding
 * Base64 first with the same steps as SubscriptionNodeCatalog.
 */
package site.talnenor.nexora.vpn

import android.util.Base64
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

object SubscriptionNodeLabels {
    fun extract(subscriptionText: String): List<String> {
        val decoded = decodeMaybeBase64(subscriptionText)
        return decoded.lineSequence()
            .map { it.trim() }
            .filter { it.startsWith("vless://") || it.startsWith("trojan://") }
            .mapIndexed { index, line ->
                val rawLabel = line.substringAfter('#', "")
                // No line is dropped here, so this list can hold more entries than
                // SubscriptionNodeCatalog.extract returns for the same text.
                runCatching {
                    URLDecoder.decode(rawLabel, StandardCharsets.UTF_8.name())
                }.getOrDefault(rawLabel)
                    .trim()
                    .ifBlank { "Сервер ${index + 1}" }
            }
            .toList()
    }

    private fun decodeMaybeBase64(value: String): String {
        val trimmed = value.trim().replace("\n", "").replace("\r", "")
        if (trimmed.startsWith("vless://") || trimmed.startsWith("trojan://")) {
            return value
        }
        return runCatching {
            String(Base64.decode(trimmed, Base64.DEFAULT), StandardCharsets.UTF_8)
        }.getOrNull()?.takeIf { it.contains("vless://") || it.contains("trojan://") } ?: value
    }
}
