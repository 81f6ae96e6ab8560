package studio.velleno.checkcell

import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.serialization.Serializable

@Serializable
data class AutorizacaoTemporaria(
    val token: String,
    val expiresAt: String,
    val serverNow: String
) {
    fun instanteExpiracao(): Instant = OffsetDateTime.parse(expiresAt).toInstant()

    /**
     * Measured against the server's clock, so device clock skew does not matter. Outside 1 ms–2 h
     * it throws IllegalArgumentException.
     */
    fun validadeMillis(): Long {
        val inicio = OffsetDateTime.parse(serverNow).toInstant()
        return Duration.between(inicio, instanteExpiracao()).toMillis()
            .also { require(it in 1..7_200_000L) }
    }

    fun conteudoQr(): String {
        // Only a 64-character lowercase hex token goes into the QR.
        require(token.matches(Regex("[0-9a-f]{64}")))
        return "https://downloads.app.example/#token=$token"
    }
}
