package studio.velleno.checkcell

import kotlinx.serialization.Serializable

/**
 * The property name is the serialized key, so renaming token changes the request body.
 */
@Serializable
data class TokenRequest(val token: String)
