/*
 * Records one past payment, with amount and discount kept separately as whole minor currency
 * units.
 */
package site.talnenor.nexora.account

data class NexoraPaymentHistory(
    val id: String,
    val planName: String?,
    val amountMinor: Long,
    val discountAmountMinor: Long,
    val currency: String,
    val status: String,
    val createdAt: String?,
    val confirmedAt: String?
)
