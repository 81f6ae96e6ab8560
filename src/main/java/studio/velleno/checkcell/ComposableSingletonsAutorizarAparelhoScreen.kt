/*
 * Stores two fixed Portuguese button captions as RowScope composable lambdas, matching the content
 * slot of Material 3 buttons.
 */
package studio.velleno.checkcell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val generateQrCodeButtonText: @Composable RowScope.() -> Unit = {
    Text("GERAR QR CODE")
}

internal val backButtonText: @Composable RowScope.() -> Unit = {
    Text("VOLTAR")
}
