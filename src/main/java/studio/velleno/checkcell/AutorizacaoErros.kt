/*
 * Maps failures from generating the QR authorization to Portuguese messages. It walks up to ten
 * links of the cause chain, and the first API, network or parsing error found decides the
 * category. API errors get a text built from the HTTP status and a code that has passed a filter.
 */
package studio.velleno.checkcell

import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.IOException
import java.time.format.DateTimeParseException
import kotlinx.serialization.SerializationException

private const val ERRO_AUTENTICACAO =
    "Erro de autenticação. Sua sessão não está válida. Entre novamente e tente gerar o QR Code."

fun mensagemErroAutorizacao(erro: Throwable): String {
    var atual: Throwable? = erro
    repeat(10) {
        when (val corrente = atual) {
            is HostingerApiException ->
                return mensagemErroApiAutorizacao(corrente.status, corrente.errorCode)
            is IOException,
            is HttpRequestTimeoutException,
            -> return "Erro de conexão. Verifique sua internet e tente novamente."
            is SerializationException,
            is DateTimeParseException,
            -> return "Resposta inválida do servidor ao gerar a autorização. Tente novamente."
        }
        atual = atual?.cause
    }
    return "Não foi possível preparar o QR Code no aparelho. Tente novamente."
}

fun mensagemErroApiAutorizacao(
    status: Int,
    codigo: String?
): String {
    // Status 401 or code UNAUTHORIZED both mean the session is invalid, whatever the other value
    // is.
    if (status == 401 || codigo == "UNAUTHORIZED") return ERRO_AUTENTICACAO
    // A code is shown only if it has 3 to 32 uppercase letters, digits or underscores. Example:
    // status 500 with code "bad code" yields "(HTTP 500)." and the generic ending.
    val codigoSeguro = codigo?.takeIf { it.matches(Regex("[A-Z0-9_]{3,32}")) }
    val sufixoCodigo = codigoSeguro?.let { ", código $it" }.orEmpty()
    val base = "Erro da API de autorização (HTTP $status$sufixoCodigo)."
    return when (codigoSeguro) {
        "NOT_FOUND" -> "$base O serviço de autorização não foi encontrado."
        "RATE_LIMITED" -> "$base Muitas autorizações foram solicitadas. Aguarde e tente novamente."
        else -> "$base Não foi possível gerar a autorização."
    }
}
