/*
 * Serializable data holder pairing a token with a new password string.
 */
package studio.velleno.checkcell

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetRequest(
    val token: String,
    val newPassword: String
)
