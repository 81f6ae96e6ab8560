/*
 * Holds a single authorization identifier in a payload that kotlinx.serialization can encode and
 * decode.
 */
package studio.velleno.checkcell

import kotlinx.serialization.Serializable

@Serializable
data class TemporaryRevocationRequest(
    val authorizationId: String
)
