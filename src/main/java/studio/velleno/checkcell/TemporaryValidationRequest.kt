/*
 * Pairs an authorization identifier with an access secret in a serializable payload, and decoding
 * requires both fields.
 */
package studio.velleno.checkcell

import kotlinx.serialization.Serializable

@Serializable
data class TemporaryValidationRequest(
val authorizationId: String,
val accessSecret: String
)
