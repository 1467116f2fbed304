/*
 * An exception that carries a numeric status code along with its message.
 */
package site.talnenor.nexora.account

class ApiError(
    val statusCode: Int,
    message: String,
) : IllegalStateException(message)
