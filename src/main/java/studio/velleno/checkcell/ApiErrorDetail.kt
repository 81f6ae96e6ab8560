/*
 * Serializable pair of an error code and a message.
 */
package studio.velleno.checkcell

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorDetail(val code: String, val message: String)
