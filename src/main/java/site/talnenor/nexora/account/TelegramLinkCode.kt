/*
 * Holds a Telegram link code with its lifetime in seconds.
 */
package site.talnenor.nexora.account

data class TelegramLinkCode(
    val code: String,
    val expiresInSeconds: Int
)
