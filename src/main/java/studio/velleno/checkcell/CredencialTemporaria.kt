/*
 * Holds an authorization id, a secret and expiry text; expiraEm parses that text as an offset
 * date-time, throwing on malformed input.
 */
package studio.velleno.checkcell

import java.time.OffsetDateTime

data class CredencialTemporaria(
    val authorizationId: String,
    val accessSecret: String,
    val expiresAt: String,
) {
    fun expiraEm(): OffsetDateTime = OffsetDateTime.parse(expiresAt)
}
