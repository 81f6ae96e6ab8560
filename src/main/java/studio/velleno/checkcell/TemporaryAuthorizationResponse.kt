/*
 * Decoded with kotlinx.serialization; with no defaults, all four string fields are required, and
 * the timestamps stay unparsed.
 */
package studio.velleno.checkcell

import kotlinx.serialization.Serializable

@Serializable
data class TemporaryAuthorizationResponse(
    val authorizationId: String,
    val token: String,
    val expiresAt: String,
    val serverNow: String
)
