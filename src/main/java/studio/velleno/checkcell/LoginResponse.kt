/*
 * A serializable login result holding a token, its expiry as text, and an ApiUser.
 */
package studio.velleno.checkcell

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val token: String,
    val expiresAt: String,
    val user: ApiUser
)
