/*
 * Pure rules for map location lookups: retry gating by attempt count and elapsed time, freshness
 * against a TTL, and whether saved server identities still line up with the current label list.
 */
package site.talnenor.nexora.location

internal object MapLocationPolicy {

    const val RETRY_DELAY_MS = 30_000L
    const val ORIGIN_TTL_MS = 15 * 60_000L
    const val SERVER_TTL_MS = 24 * 60 * 60_000L

    /**
     * True only for a non-empty list with unique, non-negative indexes whose label equals labels
     * at that position; e.g. identity (2, "DE") needs labels[2] == "DE".
     */
    fun matchesLabels(nodes: List<MapServerIdentity>, labels: List<String>): Boolean =
        nodes.isNotEmpty() &&
            nodes.map { it.index }.distinct().size == nodes.size &&
            nodes.all { identity ->
                identity.index >= 0 &&
                    labels.getOrNull(identity.index) == identity.label
            }

    // Short delay between the first attempts, a long one once they are used up.
    fun canRetry(attempts: Int, lastAttempt: Long, now: Long): Boolean =
        if (attempts < MAX_ATTEMPTS) {
            // A lastAttempt of zero means never tried, so it passes at once; a clock that runs
            // backwards blocks retrying.
            lastAttempt == 0L ||
                now >= lastAttempt &&
                now - lastAttempt >= RETRY_DELAY_MS
        } else {
            // e.g. attempts 2 and lastAttempt 1000 allow a retry from now 901000.
            lastAttempt > 0L &&
                now >= lastAttempt &&
                now - lastAttempt >= EXHAUSTED_RETRY_DELAY_MS
        }

    /**
     * Zero observedAt counts as never observed, so it is never fresh.
     */
    fun isFresh(observedAt: Long, now: Long, ttl: Long): Boolean =
        observedAt > 0L && now >= observedAt && now - observedAt < ttl

    const val MAX_ATTEMPTS: Int = 2
    const val EXHAUSTED_RETRY_DELAY_MS: Long = 15 * 60_000L
}
