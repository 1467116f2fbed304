/*
 * Holds one read of account state: subscription and plan, access expiry, device slots, and traffic
 * limit and usage, with optional fields nullable.
 */
package site.talnenor.nexora.account

data class AccountSnapshot(
    val subscriptionStatus: String?,
    val planName: String?,
    val accessValidUntil: String?,
    val daysRemaining: Int?,
    val deviceLimit: Int,
    val activeDevices: Int,
    val trafficLimitBytes: Long?,
    val trafficUsedBytes: Long?,
    val lifetimeTrafficUsedBytes: Long?,
    val trafficUnlimited: Boolean,
    val trafficAvailable: Boolean,
)
