/*
 * Serializable payload holding the current and the new password for a password change.
 */
package studio.velleno.checkcell

import kotlinx.serialization.Serializable

@Serializable
data class PasswordChangeRequest(
    val currentPassword: String,
    val newPassword: String
)
