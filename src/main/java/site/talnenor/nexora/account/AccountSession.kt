/*
 * Groups a session's email with its cookie header string and its CSRF token.
 */
package site.talnenor.nexora.account

data class AccountSession(
    val email: String,
    val cookieHeader: String,
    val csrfToken: String,
)
