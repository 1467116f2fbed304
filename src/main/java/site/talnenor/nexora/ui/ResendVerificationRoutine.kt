/*
 * Asks the API client to resend verification to the active session's email.
 */
package site.talnenor.nexora.ui

import site.talnenor.nexora.account.AccountSession
import site.talnenor.nexora.account.NexoraApiClient

internal fun resendVerificationRoutine(
    api: NexoraApiClient,
    activeSession: AccountSession,
) {
    api.resendVerification(activeSession.email)
}
