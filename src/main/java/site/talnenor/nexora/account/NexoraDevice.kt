/*
 * Holds one account device: identity, status, profile readiness, traffic totals and timestamps
 * kept as unparsed strings.
 */
package site.talnenor.nexora.account

/**
 * Fields with a null default may be omitted when constructing; the others must be passed even when
 * null.
 */
data class NexoraDevice(
    val id: String,
    val type: String,
    val displayName: String?,
    val hwidHash: String?,
    val status: String,
    val profileReady: Boolean,
    val profileStatus: String?,
    val subscriptionUrl: String? = null,
    val trafficUsedBytes: Long?,
    val lifetimeTrafficUsedBytes: Long?,
    val firstConnectedAt: String? = null,
    val onlineAt: String?,
    val accessValidUntil: String?,
    val createdAt: String? = null,
    val hwidLimit: Int? = null
)
