/*
 * Parses subscription text, plain or Base64-encoded, into proxy endpoints: decodeMaybeBase64
 * normalizes the text, then each vless or trojan line becomes a SubscriptionNode or is dropped.
 */
package site.talnenor.nexora.vpn

import android.util.Base64
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

object SubscriptionNodeCatalog {
    fun extract(subscriptionText: String): List<SubscriptionNode> {
        val decoded = decodeMaybeBase64(subscriptionText)
        return decoded.lineSequence()
            .map { it.trim() }
            .filter { it.startsWith("vless://") || it.startsWith("trojan://") }
            .mapIndexedNotNull { index, line ->
                runCatching {
                    // A malformed URI or a missing host yields null, so mapIndexedNotNull skips
                    // the line.
                    val uri = URI(line)
                    val host = uri.host?.takeIf { it.isNotBlank() } ?: return@runCatching null
                    // An absent port reads as -1 and becomes 443.
                    val port = uri.port.takeIf { it > 0 } ?: 443
                    val rawLabel = uri.rawFragment.orEmpty()
                    val label = runCatching {
                        URLDecoder.decode(rawLabel, StandardCharsets.UTF_8.name())
                    }.getOrDefault(rawLabel).trim().ifBlank { "Сервер ${index + 1}" }
                    // The index also counts skipped lines: if the second line fails, the third
                    // node has index 2.
                    SubscriptionNode(index = index, label = label, host = host, port = port)
                }.getOrNull()
            }
            .toList()
    }

    private fun decodeMaybeBase64(value: String): String {
        val trimmed = value.trim().replace("\n", "").replace("\r", "")
        if (trimmed.startsWith("vless://") || trimmed.startsWith("trojan://")) {
            return value
        }
        // Decoded text is used only if it contains a vless or trojan link; otherwise the input
        // comes back unchanged.
        return runCatching {
            String(Base64.decode(trimmed, Base64.DEFAULT), StandardCharsets.UTF_8)
        }.getOrNull()?.takeIf { it.contains("vless://") || it.contains("trojan://") } ?: value
    }
}
