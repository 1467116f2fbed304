/*
 * Maps an account snapshot to an access state by checking the subscription status first, then an
 * expiry timestamp, then a day count.
 */
package site.talnenor.nexora.account

import java.time.Instant
import java.time.OffsetDateTime

fun AccountSnapshot.accessState(now: Instant = Instant.now()): AccountAccessState {
    val status = subscriptionStatus?.uppercase()
    // Any status other than ACTIVE or TRIAL, in any letter case, means expired regardless of
    // dates, while a null status falls through.
    if (status != null && status !in setOf("ACTIVE", "TRIAL")) {
        return AccountAccessState.EXPIRED
    }
    val validUntil = accessValidUntil?.let(::parseAccessInstant)
    if (validUntil != null) {
        if (!validUntil.isAfter(now)) return AccountAccessState.EXPIRED
        // For example, an expiry two days away gives 172 800 seconds, which is at most 259 200, so
        // the state is EXPIRING.
        val secondsLeft = validUntil.epochSecond - now.epochSecond
        // 259 200 seconds = 3 days
        return if (secondsLeft <= 259_200L) AccountAccessState.EXPIRING else AccountAccessState.ACTIVE
    }
    val daysLeft = daysRemaining ?: return AccountAccessState.UNKNOWN
    return when {
        daysLeft < 0 -> AccountAccessState.EXPIRED
        daysLeft <= 3 -> AccountAccessState.EXPIRING
        else -> AccountAccessState.ACTIVE
    }
}

/**
 * Tries the UTC form ending in Z first, then an offset form such as +03:00, and returns null if
 * both fail.
 */
private fun parseAccessInstant(value: String): Instant? = runCatching {
    Instant.parse(value)
}.getOrNull() ?: runCatching {
    OffsetDateTime.parse(value).toInstant()
}.getOrNull()
