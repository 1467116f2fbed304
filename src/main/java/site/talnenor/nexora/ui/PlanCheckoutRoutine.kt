/*
 * Runs one plan purchase: it marks the account busy, clears the message and creates a checkout on
 * the IO dispatcher, then picks one of three outcomes from the result. A PAID status refreshes all
 * account state and returns to the home tab. Otherwise a non-blank checkout URL is opened outside
 * the app, and if there is none a waiting-for-confirmation message is shown.
 */
package site.talnenor.nexora.ui

import android.content.Context

import androidx.compose.runtime.MutableState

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
import site.talnenor.nexora.account.userFacingError

internal suspend fun planCheckoutRoutine(
    session: AccountSession,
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
    // Busy is set before the network call and cleared in the finally block, so it is reset even
    // when checkout throws.
    accountBusy.value = true
    message.value = null
    try {
        val checkout = withContext(Dispatchers.IO) { checkout(api, session, plan) }
        // The status is compared exactly, so any other value, including a different case, falls
        // through to the URL or pending branch.
        if (checkout.status == "PAID") {
            message.value = "Тариф активирован."
            // refreshAccount gets the same busy and message states and runs while busy is still
            // true; the tab switches only after it returns.
            refreshAccount(accountBusy, api, snapshot, devices, plans, accountIdentity, paymentHistory, promoHistory, devicesLoaded, message, session)
            tab.value = Tab.HOME
        } else if (!checkout.checkoutUrl.isNullOrBlank()) {
            message.value = "Открываю безопасную страницу оплаты…"
            openExternal(context, checkout.checkoutUrl)
        } else {
            message.value = "Платёж создан. Ожидаем подтверждение."
        }
    } catch (error: Throwable) {
        // Only HTTP 503 gets the payment-unavailable text; every other failure goes through
        // userFacingError.
        message.value = if (error is ApiError && error.statusCode == 503) "Оплата временно недоступна. Попробуйте позже." else userFacingError(error)
    } finally {
        accountBusy.value = false
    }
}
