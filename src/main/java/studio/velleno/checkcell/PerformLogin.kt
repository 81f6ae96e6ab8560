/*
 * Signs in with the trimmed e-mail and the untrimmed password, then wraps the response in a
 * StoredPermanentSession and hands it to onAuthenticated. The caller's loading and message states
 * are reset before the request, and the loading flag is cleared at the end. Failures become a
 * user-facing message instead of propagating.
 */
package studio.velleno.checkcell

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun performLogin(
    apiClient: ApiClient,
    onAuthenticated: (StoredPermanentSession) -> Unit,
    carregando: MutableState<Boolean>,
    mensagem: MutableState<String>,
    email: MutableState<String>,
    senha: MutableState<String>,
    emailAguardandoConfirmacao: MutableState<String?>
) {
    carregando.value = true
    mensagem.value = ""
    try {
        val authResponse = apiClient.login(
            email = email.value.trim(),
            password = senha.value
        )
        // The stored e-mail comes from the server's user record, not from the typed field.
        val sessionStored = StoredPermanentSession(
            token = authResponse.token,
            email = authResponse.user.email,
            expiresAt = authResponse.expiresAt
        )
        onAuthenticated(sessionStored)
    } catch (cancelamento: CancellationException) {
        // Rethrown so that cancellation is not shown as a login error.
        throw cancelamento
    } catch (erro: Exception) {
        // An unverified-account error also records the typed e-mail as awaiting confirmation, and
        // the message below is still set.
        if (erro is HostingerApiException && erro.errorCode == "EMAIL_NOT_VERIFIED") {
            emailAguardandoConfirmacao.value = email.value.trim()
        }
        mensagem.value = mensagemErroAutenticacao(
            erro = erro,
            padrao = "Não foi possível entrar. Tente novamente."
        )
    } finally {
        carregando.value = false
    }
}
