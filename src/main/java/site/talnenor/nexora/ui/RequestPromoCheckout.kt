/*
 * Starts a checkout for a plan with a promotion code through api.checkout, using an idempotency
 * key built from operationId.
 */
package site.talnenor.nexora.ui

import site.talnenor.nexora.account.AccountSession
import site.talnenor.nexora.account.NexoraApiClient
import site.talnenor.nexora.account.NexoraCheckout
import site.talnenor.nexora.account.NexoraPlan

/**
 * The checkout prefix differs from the redeem prefix, so one operationId yields two distinct keys.
 */
internal suspend fun requestPromoCheckout(
    api: NexoraApiClient,
    activeSession: AccountSession,
    plan: NexoraPlan,
    operationId: String,
    normalizedCode: String,
): NexoraCheckout = api.checkout(
    session = activeSession,
    planId = plan.id,
    idempotencyKey = "android-promo-checkout-$operationId",
    promotionCode = normalizedCode,
)
