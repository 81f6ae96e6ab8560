package studio.velleno.checkcell

import androidx.compose.ui.graphics.ImageBitmap

/**
 * The QR on show in AutorizarAparelho: its image, the expiry time as text, and the local deadline.
 */
data class QrExibido(
    val imagem: ImageBitmap,
    val horario: String,
    val limite: Long,
)
