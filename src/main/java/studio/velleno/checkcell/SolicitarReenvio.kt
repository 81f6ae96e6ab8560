/*
 * Requests a new verification email for the trimmed address, setting the loading flag around the
 * call and reporting the result in the message state. Success starts a 60-second resend cooldown,
 * a rate-limit error uses the server's wait time instead, and other errors get a generic
 * authentication message.
 */
package studio.velleno.checkcell

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun solicitarReenvio(
    apiClient: ApiClient,
    carregando: MutableState<Boolean>,
    mensagem: MutableState<String>,
    email: MutableState<String>,
    cooldownReenvio: MutableIntState,
) {
    carregando.value = true
    // Cleared first so an old message is not left showing during the request.
    mensagem.value = ""

    try {
        apiClient.resendVerification(email.value.trim())

        cooldownReenvio.intValue = 60

        mensagem.value = "Se a conta ainda estiver pendente, enviaremos um novo link de confirmação."
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Limite de envios atingido: usa o tempo de espera informado pelo servidor
        if (error is HostingerApiException && error.errorCode == "RATE_LIMITED") {
            // For example, a retry time of 30 from the server gives a 30-second cooldown, and no
            // retry time gives 60.
            cooldownReenvio.intValue = error.retryAfterSeconds ?: 60

            mensagem.value = mensagemCooldownReenvio(cooldownReenvio.intValue)
        } else {
            mensagem.value = mensagemErroAutenticacao(
                error,
                "Não foi possível solicitar o e-mail. Tente novamente.",
            )
        }
    } finally {
        carregando.value = false
    }
}
