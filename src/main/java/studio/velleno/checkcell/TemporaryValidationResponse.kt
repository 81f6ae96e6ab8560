/*
 * Carries a required validity flag and an optional expiresAt string, which decodes to null when
 * the input omits it.
 */
package studio.velleno.checkcell

import kotlinx.serialization.Serializable

@Serializable
data class TemporaryValidationResponse(
val valid: Boolean,
val expiresAt: String? = null
)
