/*
 * Waits until a newly created device is reported ready, then asks the API for the subscription URL
 * of that ready device.
 */
package site.talnenor.nexora.ui

import site.talnenor.nexora.account.AccountSession
import site.talnenor.nexora.account.NexoraApiClient
import site.talnenor.nexora.account.NexoraDevice
import site.talnenor.nexora.account.SubscriptionResolver

internal suspend fun awaitDeviceSubscriptionUrl(
    api: NexoraApiClient,
    activeSession: AccountSession,
    created: NexoraDevice,
    hwid: String,
    currentDeviceType: String
): String {
    // The URL is requested with ready.id, the device returned by the resolver, not created.id.
    val ready = SubscriptionResolver.awaitReady(api, activeSession, created.id, hwid, currentDeviceType)
    return api.deviceSubscriptionUrl(activeSession, ready.id)
}
