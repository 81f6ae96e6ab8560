/*
 * Serializable data holder with one password string, encoded as a single field.
 */
package studio.velleno.checkcell

import kotlinx.serialization.Serializable

@Serializable
data class PasswordConfirmationRequest(val password: String)
