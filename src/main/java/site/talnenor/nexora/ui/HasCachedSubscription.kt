/*
 * Reports whether the store holds a subscription for this account email and device.
 */
package site.talnenor.nexora.ui

import site.talnenor.nexora.account.AccountSession
import site.talnenor.nexora.account.SecureSubscriptionStore

internal suspend fun hasCachedSubscription(
    store: SecureSubscriptionStore,
    session: AccountSession,
    deviceId: String,
): Boolean {
    // Any non-null load result counts, whatever it contains.
    return store.load(session.email, deviceId) != null
}
