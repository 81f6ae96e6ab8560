/*
 * An exception carrying a numeric status, an error code and the message; the retry delay in
 * seconds stays null unless given.
 */
package studio.velleno.checkcell

class HostingerApiException(
    val status: Int,
    val errorCode: String,
    message: String,
    val retryAfterSeconds: Int? = null
) : Exception(message)
