/*
 * Shows a full-width outlined button that opens an alert dialog containing
 * POLITICA_LEGAL_COMPLETA_BR and two actions: closing it, or sending a mailto intent to the
 * support address with a preset subject. A remembered open flag decides whether the dialog is
 * composed, and every close path resets it. If no activity can take the intent, the failure is
 * caught and a long toast shows the address instead.
 */
package studio.velleno.checkcell

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/** E-mail de suporte. */
private const val SUPPORT_EMAIL = "support@mail.example"

/** Botão que abre um diálogo de privacidade e suporte, com opção de contato por e-mail. */
@Composable
fun PrivacyAndSupportButton() {
    // Read during composition so the click lambdas can start activities and show toasts later.
    val context = LocalContext.current
    // remember keeps the flag across recompositions, and it starts false, so the dialog stays
    // hidden until the button is pressed.
    var open by remember { mutableStateOf(false) }

    OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
        Text("Privacidade (LGPD), avisos e suporte")
    }

    if (open) {
        // Both onDismissRequest and the Fechar button set open to false, which drops the dialog on
        // the next recomposition.
        AlertDialog(
            onDismissRequest = { open = false },
            title = { Text("Privacidade e suporte") },
            text = { Text(POLITICA_LEGAL_COMPLETA_BR) },
            confirmButton = {
                TextButton(onClick = { open = false }) { Text("Fechar") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        val intent = Intent(
                            Intent.ACTION_SENDTO,
                            Uri.parse("mailto:$SUPPORT_EMAIL?subject=Suporte%20Check%20Cell")
                        )
                        // Sem app de e-mail disponível, mostra o endereço ao usuário
                        runCatching { context.startActivity(intent) }.onFailure {
                            Toast.makeText(
                                context,
                                "Envie um e-mail para $SUPPORT_EMAIL",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                ) { Text("E-mail suporte") }
            }
        )
    }
}
