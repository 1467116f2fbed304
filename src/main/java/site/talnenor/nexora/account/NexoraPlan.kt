/*
 * Describes a plan's device limit, duration in days, optional traffic cap and optional price in
 * minor units.
 */
package site.talnenor.nexora.account

data class NexoraPlan(
    val id: String,
    val code: String,
    val name: String,
    val deviceLimit: Int,
    val durationDays: Int,
    val trafficLimitBytes: Long?,
    val priceMinor: Long?,
    val currency: String?
)
