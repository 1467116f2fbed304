/*
 * Maps free-text server labels to a fixed set of countries, each with a Russian country name, a
 * city and its coordinates. resolve normalizes the label and first tries each word as a two-letter
 * code. If no word is a code, it looks for English or Russian marker substrings. localizeCountry
 * turns a country code into the stored country name or falls back to given text.
 */
package site.talnenor.nexora.location

import java.util.Locale

internal object ServerLocationCatalog {
    private val byCode = mapOf(
        "FI" to ServerLocationInfo("FI", "Финляндия", "Хельсинки", 60.1699, 24.9384),
        "NL" to ServerLocationInfo("NL", "Нидерланды", "Амстердам", 52.3676, 4.9041),
        "DE" to ServerLocationInfo("DE", "Германия", "Франкфурт", 50.1109, 8.6821),
        "FR" to ServerLocationInfo("FR", "Франция", "Париж", 48.8566, 2.3522),
        "GB" to ServerLocationInfo("GB", "Великобритания", "Лондон", 51.5074, -0.1278),
        "UK" to ServerLocationInfo("GB", "Великобритания", "Лондон", 51.5074, -0.1278),
        "PL" to ServerLocationInfo("PL", "Польша", "Варшава", 52.2297, 21.0122),
        "SE" to ServerLocationInfo("SE", "Швеция", "Стокгольм", 59.3293, 18.0686),
        "US" to ServerLocationInfo("US", "США", "Нью-Йорк", 40.7128, -74.0060),
        "RU" to ServerLocationInfo("RU", "Россия", "Москва", 55.7558, 37.6173),
    )

    fun resolve(label: String?): ServerLocationInfo? {
        if (label.isNullOrBlank()) {
            return null
        }
        val normalized = normalize(label)
        // Whole-word codes win over markers; e.g. "de-Frankfurt 2" becomes "DE FRANKFURT 2" and
        // the token DE matches first.
        normalized.split(' ').filter { it.isNotBlank() }.forEach { token ->
            byCode[token]?.let { return it }
        }
        // Markers match as substrings, so partial Russian words cover other word endings; list
        // order decides when a label contains markers for several countries.
        val aliases = listOf(
            byCode.getValue("FI") to listOf("FINLAND", "ФИНЛЯНД", "HELSINKI", "ХЕЛЬСИНК"),
            byCode.getValue("NL") to listOf("NETHERLANDS", "НИДЕРЛАНД", "AMSTERDAM", "АМСТЕРДАМ"),
            byCode.getValue("DE") to listOf("GERMANY", "ГЕРМАН", "FRANKFURT", "ФРАНКФУРТ"),
            byCode.getValue("FR") to listOf("FRANCE", "ФРАНЦ", "PARIS", "ПАРИЖ"),
            byCode.getValue("GB") to listOf("UNITED KINGDOM", "BRITAIN", "ВЕЛИКОБРИТАН", "LONDON", "ЛОНДОН"),
            byCode.getValue("PL") to listOf("POLAND", "ПОЛЬШ", "WARSAW", "ВАРШАВ"),
            byCode.getValue("SE") to listOf("SWEDEN", "ШВЕЦ", "STOCKHOLM", "СТОКГОЛЬМ"),
            byCode.getValue("US") to listOf("UNITED STATES", "USA", "США", "NEW YORK"),
            byCode.getValue("RU") to listOf("RUSSIA", "РОССИ", "MOSCOW", "МОСКВ"),
        )
        // Returns null when neither a code token nor a marker occurs, e.g. for "Server 1".
        return aliases.firstOrNull { (_, markers) -> markers.any(normalized::contains) }?.first
    }

    /**
     * Unknown or null codes fall back to the trimmed fallback; a null or blank fallback gives the
     * fixed placeholder text.
     */
    fun localizeCountry(countryCode: String?, fallback: String?): String {
        val code = countryCode?.trim()?.uppercase()
        return byCode[code]?.countryName ?: fallback?.trim()?.takeIf { it.isNotBlank() } ?: "неизвестная страна"
    }

    /**
     * Uppercases with the root locale and turns every run of characters other than A-Z, А-Я, Ё and
     * digits into one space; e.g. "fi.helsinki-1" becomes "FI HELSINKI 1".
     */
    private fun normalize(value: String): String =
        value.uppercase(Locale.ROOT).replace(Regex("[^A-ZА-ЯЁ0-9]+"), " ").trim()
}
