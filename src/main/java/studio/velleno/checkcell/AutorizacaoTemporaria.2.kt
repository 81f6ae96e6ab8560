package studio.velleno.checkcell

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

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
 * Renders a 768x768 QR code with a four-module quiet zone and error-correction level M, which
 * tolerates roughly 15% damage.
 */
fun matrizQrAutorizacao(autorizacao: AutorizacaoTemporaria): BitMatrix =
    QRCodeWriter().encode(
        autorizacao.conteudoQr(),
        BarcodeFormat.QR_CODE,
        768,
        768,
        mapOf(EncodeHintType.MARGIN to 4, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M),
    )
