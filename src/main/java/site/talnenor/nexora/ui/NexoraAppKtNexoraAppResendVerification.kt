package site.talnenor.nexora.ui

import site.talnenor.nexora.account.NexoraApiClient

internal suspend fun resendVerificationEmail(
    api: NexoraApiClient,
    email: String,
) {
    // Exceptions are not caught here, so failures reach the caller.
    api.resendVerification(email)
}
