/*
 * Shows a full-width red button that opens a dialog asking for the password before the account is
 * deleted. Four remembered state values (dialog visibility, typed password, in-progress flag and
 * error text) are shared by the button, the dialog and the confirm handler. On confirm, a
 * coroutine calls apiClient.deleteAccount. Only after that call returns does it run
 * AcessoTemporario.limpar, onDeleted, close the dialog and show a toast. Any failure leaves the
 * dialog open with an error message.
 */
package studio.velleno.checkcell

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun ExcluirContaButton(
    apiClient: ApiClient,
    sessionToken: String,
    onDeleted: () -> Unit
) {
    val context = LocalContext.current
    // This scope is tied to this composable's place in the composition, so a deletion still
    // running when the button leaves the screen is cancelled.
    val scope = rememberCoroutineScope()
    var mostrarDialogo by remember { mutableStateOf(false) }
    var senha by remember { mutableStateOf("") }
    // While true, this disables the outer button, both dialog buttons, the password field and
    // dismissal, so a second request cannot start.
    var excluindo by remember { mutableStateOf(false) }
    var erro by remember { mutableStateOf<String?>(null) }

    // Opening always starts from an empty password and no error, even if an earlier dismissal left
    // old values behind.
    val abrirDialogo = {
        senha = ""
        erro = null
        mostrarDialogo = true
    }

    val fecharDialogo = {
        senha = ""
        erro = null
        mostrarDialogo = false
    }

    val confirmarExclusao: () -> Unit = {
        when {
            // A blank password, such as "   ", sets the error and sends no request.
            senha.isBlank() -> {
                erro = "Digite sua senha para confirmar."
            }
            else -> scope.launch {
                excluindo = true
                erro = null
                try {
                    apiClient.deleteAccount(
                        sessionToken,
                        senha
                    )
                    // Local cleanup and the onDeleted callback run only after deleteAccount
                    // returns without throwing, so a failed request leaves local data untouched.
                    AcessoTemporario.limpar(context)
                    onDeleted()
                    senha = ""
                    mostrarDialogo = false
                    Toast.makeText(
                        context,
                        "Conta e dados relacionados excluídos.",
                        Toast.LENGTH_LONG
                    ).show()
                } catch (e: CancellationException) {
                    // Rethrowing lets coroutine cancellation end the job instead of being shown to
                    // the user as a wrong password.
                    throw e
                } catch (_: Exception) {
                    // Every other failure ends up here with the same message, and the dialog stays
                    // open with the typed password so the user can retry.
                    erro = "Não foi possível excluir a conta. Verifique a senha e tente novamente."
                } finally {
                    // The in-progress flag is reset on success, failure and cancellation alike,
                    // which re-enables the controls.
                    excluindo = false
                }
            }
        }
    }

    Button(
        onClick = abrirDialogo,
        modifier = Modifier.fillMaxWidth(),
        enabled = !excluindo,
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB3261E))
    ) {
        Text("Excluir conta")
    }

    if (mostrarDialogo) {
        AlertDialog(
            onDismissRequest = {
                // Dismissing keeps the typed password and error; only the cancel button clears them
                if (!excluindo) mostrarDialogo = false
            },
            confirmButton = {
                TextButton(
                    onClick = confirmarExclusao,
                    enabled = !excluindo
                ) {
                    Text("Excluir conta")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = fecharDialogo,
                    enabled = !excluindo
                ) {
                    Text("Cancelar")
                }
            },
            title = {
                Text("Excluir conta")
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        "Sua conta e as autorizações temporárias relacionadas serão apagadas. " +
                                "Esta ação não pode ser desfeita. Confirme sua senha para continuar."
                    )
                    OutlinedTextField(
                        value = senha,
                        onValueChange = {
                            senha = it
                            erro = null
                        },
                        enabled = !excluindo,
                        label = { Text("Senha") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true
                    )
                    erro?.let { message ->
                        Text(text = message, color = Color(0xFFB3261E))
                    }
                    // The spinner appears inside the dialog only while the request is pending.
                    if (excluindo) {
                        CircularProgressIndicator()
                    }
                }
            }
        )
    }
}
