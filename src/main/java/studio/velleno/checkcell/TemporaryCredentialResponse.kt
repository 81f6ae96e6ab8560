/*
 * Serializable with the same three required string fields as StoredTemporaryAccess.
 */
package studio.velleno.checkcell

import kotlinx.serialization.Serializable

@Serializable
data class TemporaryCredentialResponse(
    val authorizationId: String,
    val accessSecret: String,
    val expiresAt: String
)
