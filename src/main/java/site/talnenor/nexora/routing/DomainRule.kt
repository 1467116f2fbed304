package site.talnenor.nexora.routing

import java.net.IDN

object DomainRule {
    private val LABEL = Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?")

    /**
     * "example.com", "https://Example.com/page" and "*.example.com" all give "example.com".
     * Internationalized names become punycode. An entry that is no domain (blank, one label, an
     * IP address, bad characters) is dropped. The result is sorted.
     */
    fun normalizedSet(values: Iterable<String>): Set<String> = values.mapNotNull(::normalize).toSortedSet()

    private fun normalize(value: String): String? {
        val host = value.trim().lowercase()
            .substringAfter("://")
            .substringBefore('/').substringBefore('?').substringBefore('#')
            .substringAfterLast('@').substringBefore(':')
            .removePrefix("*.").trim('.')
        val ascii = runCatching { IDN.toASCII(host).lowercase() }.getOrNull() ?: return null
        val labels = ascii.split('.')
        return ascii.takeIf {
            labels.size >= 2 && it.length <= 253 && labels.all(LABEL::matches) && !labels.last().all(Char::isDigit)
        }
    }
}
