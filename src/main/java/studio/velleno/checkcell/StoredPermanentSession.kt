/*
 * Holds a session token, its email and expiry, all kept as unparsed strings.
 */
package studio.velleno.checkcell

data class StoredPermanentSession(
    val token: String,
    val email: String,
    val expiresAt: String
)
