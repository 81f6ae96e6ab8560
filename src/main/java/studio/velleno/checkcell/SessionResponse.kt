/*
 * Serializable session shape: a user plus its expiry, kept as an unparsed string.
 */
package studio.velleno.checkcell

import kotlinx.serialization.Serializable

@Serializable
data class SessionResponse(
    val user: ApiUser,
    val expiresAt: String,
)
