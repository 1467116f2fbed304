package site.talnenor.nexora.ui

import android.content.Context
import site.talnenor.nexora.account.AccountSession
import site.talnenor.nexora.account.NexoraApiClient
import site.talnenor.nexora.account.SubscriptionResolver

/**
 * Best-effort warm-up: runCatching also catches CancellationException, so callers never see any
 * failure from prepare.
 */
internal suspend fun prepareSubscription(
    context: Context,
    client: NexoraApiClient,
    session: AccountSession,
    deviceId: String,
) {
    // Any failure while preparing is swallowed; the result is not used.
    runCatching {
        SubscriptionResolver.prepare(context, client, session, deviceId)
    }
}
