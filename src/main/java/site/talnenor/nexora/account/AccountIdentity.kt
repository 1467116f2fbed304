/*
 * Holds the account email and its verification flag, plus Telegram link status and an optional
 * username.
 */
package site.talnenor.nexora.account

data class AccountIdentity(
    val email: String,
    val emailVerified: Boolean,
    val telegramLinked: Boolean,
    val telegramUsername: String?,
)
