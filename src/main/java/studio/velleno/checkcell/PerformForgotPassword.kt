/*
 * Sends a password-reset request for the trimmed e-mail and reports the outcome only through the
 * shared message state. The success text does not reveal whether an account exists for that
 * address.
 */
package studio.velleno.checkcell

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun performForgotPassword(
    apiClient: ApiClient,
    carregando: MutableState<Boolean>,
    mensagem: MutableState<String>,
    email: MutableState<String>
) {
    carregando.value = true
    mensagem.value = ""
    try {
        apiClient.forgotPassword(email.value.trim())
        mensagem.value = "Se houver uma conta com esse e-mail, enviamos o link para redefinir a senha."
    } catch (cancelamento: CancellationException) {
        // Rethrown so leaving the screen cancels the request instead of showing an error.
        throw cancelamento
    } catch (erro: Exception) {
        mensagem.value = "Não foi possível enviar o e-mail. Tente novamente."
    } finally {
        // Runs after success, failure and cancellation alike, so the loading flag is always
        // cleared.
        carregando.value = false
    }
}
