/*
 * Subscription text saved for an email and device, with its save time.
 */
package site.talnenor.nexora.account

data class CachedSubscription(
    val email: String,
    val deviceId: String,
    val subscriptionText: String,
    val savedAtMs: Long,
)
