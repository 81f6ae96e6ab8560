/*
 * Serializable holder for a single required text message.
 */
package studio.velleno.checkcell

import kotlinx.serialization.Serializable

@Serializable
data class ApiMessage(val message: String)
