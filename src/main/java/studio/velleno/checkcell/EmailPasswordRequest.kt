/*
 * Holds an email and password pair that kotlinx.serialization can encode or decode.
 */
package studio.velleno.checkcell

import kotlinx.serialization.Serializable

@Serializable
data class EmailPasswordRequest(
    val email: String,
    val password: String
)
