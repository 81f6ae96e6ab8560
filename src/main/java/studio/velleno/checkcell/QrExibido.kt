package studio.velleno.checkcell

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Being private at top level, this class is visible only within this file.
 */
private data class QrExibido(
    val imagem: ImageBitmap,
    val horario: String,
    val limite: Long,
)
