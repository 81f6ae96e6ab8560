/*
 * Turns sign-up and sign-in failures into Portuguese messages for the user, and builds the notices
 * shown when an account already exists or a sign-up finishes. For API exceptions, known error
 * codes map to fixed texts, and otherwise the server's message is used. For other throwables, the
 * cause chain is searched for a network error. Anything unmatched falls back to the caller's
 * padrao.
 */
package studio.velleno.checkcell

import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.IOException

fun mensagemErroAutenticacao(erro: Throwable, padrao: String): String {
    if (erro is HostingerApiException) {
        when (erro.errorCode) {
            "ACCOUNT_ALREADY_EXISTS" ->
                return "Este e-mail já está cadastrado. Entre com sua conta ou use “Esqueci minha senha” caso não se lembre da senha."

            "ACCOUNT_PENDING_VERIFICATION" ->
                return "Este e-mail já foi cadastrado, mas ainda não foi confirmado."

            "EMAIL_NOT_VERIFIED" ->
                return "Confirme seu e-mail antes de entrar."

            "INVALID_CREDENTIALS" ->
                return "E-mail ou senha incorretos."

            "RATE_LIMITED" ->
                return "Muitas tentativas. Aguarde um pouco e tente novamente."
        }
        // An unrecognized code uses the server's message; a null message falls through to padrao.
        erro.message?.let { return it }
    } else {
        var atual: Throwable? = erro
        // At most ten links of the cause chain are checked. Example: an IOException wrapped in a
        // RuntimeException matches on the second pass. Once atual is null, nothing matches.
        repeat(10) {
            when (atual) {
                is IOException,
                is HttpRequestTimeoutException,
                -> return "Falha de conexão. Verifique sua internet e tente novamente."
            }
            atual = atual?.cause
        }
    }
    return padrao
}

/**
 * Only the two existing-account codes produce a notice, and only the unconfirmed case allows
 * resending; any other error gives null.
 */
fun avisoContaExistente(erro: Throwable): AvisoCadastro? =
    when ((erro as? HostingerApiException)?.errorCode) {
        "ACCOUNT_ALREADY_EXISTS" -> AvisoCadastro(
            titulo = "Este e-mail já está cadastrado.",
            mensagem = "Entre com sua senha ou toque em “Esqueci minha senha” para recuperar o acesso."
        )

        "ACCOUNT_PENDING_VERIFICATION" -> AvisoCadastro(
            titulo = "Este e-mail já está cadastrado, mas ainda não foi confirmado.",
            mensagem = "Solicite abaixo um novo e-mail de confirmação.",
            permitirReenvio = true
        )

        else -> null
    }

fun avisoCadastroConcluido(): AvisoCadastro =
    AvisoCadastro(
        titulo = "E-mail de confirmação enviado",
        mensagem = "Verifique sua caixa de entrada para confirmar o cadastro."
    )

/**
 * Zero or negative inputs show as 1s.
 */
fun mensagemCooldownReenvio(segundos: Int): String =
    "Aguarde ${segundos.coerceAtLeast(1)}s para reenviar."
