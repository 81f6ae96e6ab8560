/*
 * Holds a short-lived token returned by the server and turns it into a QR code.
 * gerarAutorizacaoTemporaria fetches the token and copies its three fields. validadeMillis and
 * conteudoQr throw IllegalArgumentException on out-of-range data, and matrizQrAutorizacao calls
 * conteudoQr, so a malformed token fails before any encoding happens.
 */
package studio.velleno.checkcell

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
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
    /**
     * Throws DateTimeParseException on a malformed timestamp, which mensagemErroAutorizacao
     * reports as an invalid server response.
     */
    fun instanteExpiracao(): Instant = OffsetDateTime.parse(expiresAt).toInstant()

    fun validadeMillis(): Long {
        // Validity is measured from the server's own clock, not the device's. Example: serverNow
        // 10:00:00Z and expiresAt 10:05:00Z give 300,000 ms, which must be between 1 ms and two
        // hours.
        val inicio = OffsetDateTime.parse(serverNow).toInstant()
        return Duration.between(inicio, instanteExpiracao()).toMillis()
            .also { require(it in 1..7_200_000L) }
    }

    fun conteudoQr(): String {
        // The token must be exactly 64 lowercase hexadecimal characters.
        require(token.matches(Regex("[0-9a-f]{64}")))
        return "https://downloads.app.example/#token=$token"
    }
}

suspend fun gerarAutorizacaoTemporaria(
    apiClient: ApiClient,
    sessionToken: String,
): AutorizacaoTemporaria {
    val resposta = apiClient.createTemporaryAuthorization(sessionToken)
    return AutorizacaoTemporaria(
        resposta.token,
        resposta.expiresAt,
        resposta.serverNow,
    )
}

/**
 * Encodes a 768 × 768 matrix with a four-module quiet zone and error correction level M.
 */
fun matrizQrAutorizacao(autorizacao: AutorizacaoTemporaria): BitMatrix =
    QRCodeWriter().encode(
        autorizacao.conteudoQr(),
        BarcodeFormat.QR_CODE,
        768,
        768,
        mapOf(EncodeHintType.MARGIN to 4, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M),
    )
