/*
 * Applies a promo code to the given plan for the active session and reports the outcome through
 * Compose state holders. The normalized code goes first to requestPromoActivation on the IO
 * dispatcher. On success, refreshAccount reloads the account data and the Home tab is selected. If
 * activation fails with an error that requiresPaidPromoCheckout accepts, requestPromoCheckout is
 * tried with the same code and request id. Its result then finishes like an activation, opens a
 * payment page or shows a pending notice.
 */
package site.talnenor.nexora.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import site.talnenor.nexora.account.AccountIdentity
import site.talnenor.nexora.account.AccountSession
import site.talnenor.nexora.account.AccountSnapshot
import site.talnenor.nexora.account.ApiError
import site.talnenor.nexora.account.NexoraApiClient
import site.talnenor.nexora.account.NexoraDevice
import site.talnenor.nexora.account.NexoraPaymentHistory
import site.talnenor.nexora.account.NexoraPlan
import site.talnenor.nexora.account.NexoraPromoHistory
import site.talnenor.nexora.account.requiresPaidPromoCheckout

internal suspend fun promoApplyAction(
    code: String,
    activeSession: AccountSession,
    context: Context,
    accountBusy: MutableState<Boolean>,
    message: MutableState<String?>,
    api: NexoraApiClient,
    plan: NexoraPlan,
    snapshot: MutableState<AccountSnapshot?>,
    devices: MutableState<List<NexoraDevice>>,
    plans: MutableState<List<NexoraPlan>>,
    accountIdentity: MutableState<AccountIdentity?>,
    paymentHistory: MutableState<List<NexoraPaymentHistory>>,
    promoHistory: MutableState<List<NexoraPromoHistory>>,
    devicesLoaded: MutableState<Boolean>,
    tab: MutableState<Tab>,
) {
    // The busy flag is raised before any request and is lowered only in the finally block, so it
    // covers every outcome, including thrown errors.
    accountBusy.value = true
    // Clearing the message here keeps text from an earlier attempt from showing while this one
    // runs.
    message.value = null
    // For example, " summer10 " becomes "SUMMER10", and both requests receive that form.
    val normalizedCode = code.trim().uppercase()
    // One id is generated per apply attempt and passed to both requestPromoActivation and the
    // checkout fallback, so both requests carry the same id.
    val requestId = UUID.randomUUID().toString()
    fun userMessage(error: Throwable): String {
        val paymentUnavailable =
            (error as? ApiError)?.statusCode == 503
        return if (paymentUnavailable) {
            "Оплата временно недоступна. Попробуйте позже."
        } else {
            "Промокод не подошёл, уже использован или срок его действия закончился."
        }
    }

    try {
        try {
            val activation =
                withContext(Dispatchers.IO) {
                    requestPromoActivation(
                        api,
                        activeSession,
                        plan,
                        normalizedCode,
                        requestId,
                    )
                }
            val expiresAt = activation.expiresAt
            // A null expiresAt yields the short confirmation without a date.
            message.value =
                if (expiresAt == null) {
                    "Промокод активирован."
                } else {
                    "Промокод активирован. Доступ действует до $expiresAt."
                }
            // The account reload runs only after the success message is set and receives the same
            // message and busy holders.
            refreshAccount(
                accountBusy,
                api,
                snapshot,
                devices,
                plans,
                accountIdentity,
                paymentHistory,
                promoHistory,
                devicesLoaded,
                message,
                activeSession,
            )
            // Home is selected only after refreshAccount returns.
            tab.value = Tab.HOME
        } catch (promoError: Throwable) {
            // Some promo codes can only be redeemed through a paid checkout.
            if (!promoError.requiresPaidPromoCheckout()) {
                throw promoError
            }
            val checkout =
                withContext(Dispatchers.IO) {
                    // Here requestId comes before the code, the reverse of the activation call's
                    // argument order.
                    requestPromoCheckout(
                        api,
                        activeSession,
                        plan,
                        requestId,
                        normalizedCode,
                    )
                }
            // Only the exact status "PAID" counts as completed; any other status falls through to
            // the checkout URL check.
            if (checkout.status == "PAID") {
                message.value = "Промокод применён, тариф активирован."
                refreshAccount(
                    accountBusy,
                    api,
                    snapshot,
                    devices,
                    plans,
                    accountIdentity,
                    paymentHistory,
                    promoHistory,
                    devicesLoaded,
                    message,
                    activeSession,
                )
                tab.value = Tab.HOME
            } else if (!checkout.checkoutUrl.isNullOrBlank()) {
                message.value = "Скидка применена. Открываю страницу оплаты…"
                // The tab is left unchanged here, so the user stays on the current screen while
                // payment happens outside the app.
                openExternal(context, checkout.checkoutUrl)
            } else {
                message.value = "Скидка применена. Платёж ожидает подтверждения."
            }
        }
    } catch (error: Throwable) {
        // Any failure lands here, including errors from the checkout fallback and from a rethrown
        // activation error; refreshAccount reports its own failures in message.
        message.value =
            userMessage(error)
    } finally {
        accountBusy.value = false
    }
}
