package site.talnenor.nexora.account

/**
 * One redeemed promo code: a discount (percent or amount in minor units) or bonus days; each may
 * be null.
 */
data class NexoraPromoHistory(
    val redemptionId: String,
    val name: String?,
    val kind: String?,
    val percentOff: Double?,
    val amountOffMinor: Long?,
    val currency: String?,
    val bonusDays: Int?,
    val redeemedAt: String?
)
