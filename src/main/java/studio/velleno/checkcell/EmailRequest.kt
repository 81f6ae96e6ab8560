/*
 * Holds a single email address that kotlinx.serialization can encode or decode.
 */
package studio.velleno.checkcell

import kotlinx.serialization.Serializable

@Serializable
data class EmailRequest(
    val email: String
)
