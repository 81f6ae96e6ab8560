/*
 * Pairs an authorization ID with its access secret and an unparsed string expiry.
 */
package studio.velleno.checkcell

data class StoredTemporaryAccess(
    val authorizationId: String,
    val accessSecret: String,
    val expiresAt: String
)
