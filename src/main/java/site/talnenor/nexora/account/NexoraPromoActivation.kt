/*
 * Holds a promo activation's expiry as an optional, unparsed string.
 */
package site.talnenor.nexora.account

data class NexoraPromoActivation(
    val expiresAt: String?
)
