/*
 * Serializable user record carrying only a required email string.
 */
package studio.velleno.checkcell

import kotlinx.serialization.Serializable

@Serializable
data class ApiUser(
    val email: String
)
