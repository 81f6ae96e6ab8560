/*
 * Wraps one token string so kotlinx.serialization can encode it as an object.
 */
package studio.velleno.checkcell

import kotlinx.serialization.Serializable

@Serializable
data class QrConsumeRequest(val token: String)
