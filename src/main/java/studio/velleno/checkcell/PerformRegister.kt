/*
 * Creates an account and, on success, marks the trimmed e-mail as awaiting confirmation, sets
 * cooldownReenvio to 60 and shows the completion notice. On failure, avisoContaExistente decides
 * whether the error maps to a known notice. Either way, avisoCadastro ends up holding a notice and
 * the loading flag is cleared.
 */
package studio.velleno.checkcell

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun performRegister(
    apiClient: ApiClient,
    carregando: MutableState<Boolean>,
    mensagem: MutableState<String>,
    email: MutableState<String>,
    senha: MutableState<String>,
    emailAguardandoConfirmacao: MutableState<String?>,
    cooldownReenvio: MutableIntState,
    avisoCadastro: MutableState<AvisoCadastro?>
) {
    carregando.value = true
    mensagem.value = ""
    try {
        // The same trimmed value is sent and stored, so the confirmation state matches what the
        // server registered.
        val emailLimpo = email.value.trim()
        apiClient.register(
            email = emailLimpo,
            password = senha.value
        )
        emailAguardandoConfirmacao.value = emailLimpo
        cooldownReenvio.intValue = 60
        avisoCadastro.value = avisoCadastroConcluido()
    } catch (cancelamento: CancellationException) {
        throw cancelamento
    } catch (erro: Exception) {
        val aviso = avisoContaExistente(erro)
        // A known notice that allows resending keeps the typed e-mail pending confirmation and
        // leaves the cooldown untouched.
        if (aviso != null && aviso.permitirReenvio) {
            emailAguardandoConfirmacao.value = email.value.trim()
        } else if (aviso != null) {
            // A known notice without resending clears both the pending e-mail and the cooldown, so
            // no stale resend option remains.
            emailAguardandoConfirmacao.value = null
            cooldownReenvio.intValue = 0
        }
        // An error that avisoContaExistente does not recognise falls back to a generic notice with
        // text from mensagemErroAutenticacao.
        avisoCadastro.value = aviso ?: AvisoCadastro(
            titulo = "Não foi possível criar a conta",
            mensagem = mensagemErroAutenticacao(
                erro = erro,
                padrao = "Verifique os dados e tente novamente."
            )
        )
    } finally {
        carregando.value = false
    }
}
