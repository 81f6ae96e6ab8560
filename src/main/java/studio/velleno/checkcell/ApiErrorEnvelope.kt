/*
 * Serializable error wrapper; requestId defaults to null when the payload omits it.
 */
package studio.velleno.checkcell

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorEnvelope(
    val error: ApiErrorDetail,
    val requestId: String? = null
)
