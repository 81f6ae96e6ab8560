/*
 * Sealed two-case result, so a `when` over it must handle both success with a credential and
 * failure.
 */
package studio.velleno.checkcell

sealed interface ResultadoDeepLinkTemporario {
    data class AcessoAtivo(
        val credential: CredencialTemporaria,
        val consumiuNovoToken: Boolean,
    ) : ResultadoDeepLinkTemporario

    data class Falha(
        val descartarCredencialExistente: Boolean,
        val tokenInvalido: Boolean,
    ) : ResultadoDeepLinkTemporario
}
