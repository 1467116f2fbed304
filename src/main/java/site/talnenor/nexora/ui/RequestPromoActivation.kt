/*
 * Redeems a promo code for a plan through api.applyPromo, sending the session, the plan id and the
 * code as given.
 */
package site.talnenor.nexora.ui

import site.talnenor.nexora.account.AccountSession
import site.talnenor.nexora.account.NexoraApiClient
import site.talnenor.nexora.account.NexoraPlan
import site.talnenor.nexora.account.NexoraPromoActivation

/**
 * The redeem prefix keeps this key distinct from the checkout key for the same operationId.
 */
internal suspend fun requestPromoActivation(
    api: NexoraApiClient,
    activeSession: AccountSession,
    plan: NexoraPlan,
    normalizedCode: String,
    operationId: String,
): NexoraPromoActivation = api.applyPromo(
    session = activeSession,
    planId = plan.id,
    code = normalizedCode,
    idempotencyKey = "android-promo-redeem-$operationId",
)
