package site.talnenor.nexora.account

/**
 * The API answers POST /v1/account/promo with HTTP 402 ("Promo code requires paid checkout") when
 * the code only gives a discount on a paid checkout.
 */
fun Throwable.requiresPaidPromoCheckout(): Boolean = this is ApiError && statusCode == 402
