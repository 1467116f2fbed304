/*
 * A checkout record with an id, status, optional URL, amount and currency.
 */
package site.talnenor.nexora.account

data class NexoraCheckout(
    val id: String,
    val status: String,
    val checkoutUrl: String?,
    val amountMinor: Long,
    val currency: String,
)
