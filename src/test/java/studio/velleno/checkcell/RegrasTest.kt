/*
 * Tests the authorization and authentication error-message helpers, the validity and QR-content
 * rules of AutorizacaoTemporaria, the deep-link decision in AcessoTemporario, the ApiClient calls
 * against the backend from Backend.api(), and how HTTP error answers become HostingerApiException.
 * The message and QR tests are plain calls, while the API tests wrap suspend calls in runBlocking.
 * The last test changes what a local HttpServer answers between requests, so its assertions depend
 * on their order, and it stops the server in finally.
 */
package studio.velleno.checkcell

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.OffsetDateTime
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric too: ktor's Android engine reads android.os.Build, which must come from the sandbox.
@RunWith(RobolectricTestRunner::class)
class RegrasTest {
    /**
     * The same text is expected for a wrapped 401 exception and for HTTP 403 with UNAUTHORIZED, so
     * both paths must end in this one message.
     */
    private val erroSessao =
        "Erro de autenticação. Sua sessão não está válida. Entre novamente e tente gerar o QR Code."

    @Test
    fun mensagensDeErroDaAutorizacao() {
        // The HostingerApiException is only the cause of a RuntimeException, so the helper is
        // expected to look through the outer exception to find the status.
        assertEquals(erroSessao, mensagemErroAutorizacao(RuntimeException(HostingerApiException(401, "X", "m"))))
        assertEquals(erroSessao, mensagemErroApiAutorizacao(403, "UNAUTHORIZED"))
        // A code matching the allowed pattern is quoted in the message, followed by advice
        // specific to 429.
        assertEquals(
            "Erro da API de autorização (HTTP 429, código RATE_LIMITED). Muitas autorizações foram solicitadas. Aguarde e tente novamente.",
            mensagemErroApiAutorizacao(429, "RATE_LIMITED")
        )
        assertEquals(
            "Erro da API de autorização (HTTP 404, código NOT_FOUND). O serviço de autorização não foi encontrado.",
            mensagemErroApiAutorizacao(404, "NOT_FOUND")
        )
        // A code outside [A-Z0-9_]{3,32} is not echoed.
        assertEquals(
            "Erro da API de autorização (HTTP 500). Não foi possível gerar a autorização.",
            mensagemErroApiAutorizacao(500, "<b>x</b>")
        )
        // The IOException is also only a cause, so a network failure must be recognised through
        // the cause chain.
        assertEquals(
            "Erro de conexão. Verifique sua internet e tente novamente.",
            mensagemErroAutorizacao(IllegalStateException(IOException("rede")))
        )
        assertEquals(
            "Resposta inválida do servidor ao gerar a autorização. Tente novamente.",
            mensagemErroAutorizacao(SerializationException("json"))
        )
        // Any other exception falls back to the message about preparing the QR Code on the device.
        assertEquals(
            "Não foi possível preparar o QR Code no aparelho. Tente novamente.",
            mensagemErroAutorizacao(IllegalStateException("outro"))
        )
    }

    @Test
    fun mensagensDeErroDaAutenticacao() {
        // On 403, INVALID_CREDENTIALS replaces the server's text with a fixed message.
        assertEquals(
            "E-mail ou senha incorretos.",
            mensagemErroAutenticacao(HostingerApiException(403, "INVALID_CREDENTIALS", "servidor"), "padrão")
        )
        // For any other API code the server's own message is passed through, and the default text
        // is not used.
        assertEquals("do servidor", mensagemErroAutenticacao(HostingerApiException(400, "OUTRO", "do servidor"), "padrão"))
        assertEquals(
            "Falha de conexão. Verifique sua internet e tente novamente.",
            mensagemErroAutenticacao(RuntimeException(IOException("rede")), "padrão")
        )
        // The default argument is returned only when the error is neither an API error nor a
        // connection error.
        assertEquals("padrão", mensagemErroAutenticacao(IllegalStateException("x"), "padrão"))
        // Both 409 codes give a notice, but only the pending-verification one allows resending;
        // any other code gives null.
        assertTrue(avisoContaExistente(HostingerApiException(409, "ACCOUNT_PENDING_VERIFICATION", "m"))!!.permitirReenvio)
        assertFalse(avisoContaExistente(HostingerApiException(409, "ACCOUNT_ALREADY_EXISTS", "m"))!!.permitirReenvio)
        assertNull(avisoContaExistente(HostingerApiException(400, "OUTRO", "m")))
        // A cooldown of 0 is still shown as 1s.
        assertEquals("Aguarde 1s para reenviar.", mensagemCooldownReenvio(0))
    }

    @Test
    fun validadeEConteudoDoQr() {
        // The token is 64 lowercase hex characters; the uppercase form is rejected in the last
        // assertion.
        val token = "0123456789abcdef".repeat(4)
        val duasHoras = AutorizacaoTemporaria(token, "2026-01-01T12:00:00Z", "2026-01-01T10:00:00Z")
        // Validity is the second argument minus the third: two hours is 7,200,000 ms.
        assertEquals(7_200_000L, duasHoras.validadeMillis())
        assertEquals("https://downloads.app.example/#token=$token", duasHoras.conteudoQr())
        // One second over two hours and a zero-length window both throw, which bounds the accepted
        // validity on both sides.
        assertThrows(IllegalArgumentException::class.java) { duasHoras.copy(expiresAt = "2026-01-01T12:00:01Z").validadeMillis() }
        assertThrows(IllegalArgumentException::class.java) { duasHoras.copy(expiresAt = "2026-01-01T10:00:00Z").validadeMillis() }
        assertThrows(IllegalArgumentException::class.java) { duasHoras.copy(token = token.uppercase()).conteudoQr() }
    }

    @Test
    fun processarDeepLinkEscolheEntreRestaurarConsumirEFalhar() = runBlocking {
        val api = Backend.api()
        val agora = OffsetDateTime.now()
        // Both credentials are judged against the same agora that is passed to processarDeepLink,
        // so one is an hour from expiry and the other a second past it.
        val ativa = CredencialTemporaria("8a1b6c0e-2f4d-4c55-9a77-3f0e5b9d1c22", "ab".repeat(32), agora.plusHours(1).toString())
        val vencida = ativa.copy(expiresAt = agora.minusSeconds(1).toString())

        // An active credential is restored and the token is left unused.
        assertEquals(ResultadoDeepLinkTemporario.AcessoAtivo(ativa, false), AcessoTemporario.processarDeepLink(api, "x", ativa, agora))
        // The first Falha flag is true in the two cases where a credential was given; the second
        // flag is false only when the token has the 64-hex form.
        assertEquals(ResultadoDeepLinkTemporario.Falha(true, true), AcessoTemporario.processarDeepLink(api, "x", vencida, agora))
        assertEquals(ResultadoDeepLinkTemporario.Falha(false, true), AcessoTemporario.processarDeepLink(api, null, null, agora))
        assertEquals(ResultadoDeepLinkTemporario.Falha(true, false), AcessoTemporario.processarDeepLink(api, "cd".repeat(32), vencida, agora))

        // A token that the API really issued replaces the expired credential, so consumiuNovoToken
        // is true and the new credential validates.
        val dono = api.login(Backend.contaConfirmada(), "senha-forte-1")
        val token = api.createTemporaryAuthorization(dono.token).token
        val consumido = AcessoTemporario.processarDeepLink(api, token, vencida, agora) as ResultadoDeepLinkTemporario.AcessoAtivo
        assertTrue(consumido.consumiuNovoToken)
        assertTrue(AcessoTemporario.validar(api, consumido.credential))
    }

    @Test
    fun chamadasDaApiContraOStandIn() = runBlocking {
        val api = Backend.api()
        val email = Backend.novoEmail()
        // The order matters: a login needs the verified e-mail, and after logout the session call
        // fails with 401.
        api.register(email, "senha-forte-1")
        api.verifyEmail(Backend.token(email))
        val sessao = api.login(email, "senha-forte-1")
        api.changePassword(sessao.token, "senha-forte-1", "senha-forte-2")
        api.logout(sessao.token)
        assertEquals(401, assertThrows(HostingerApiException::class.java) { runBlocking { api.session(sessao.token) } }.status)

        api.forgotPassword(email)
        // The reset token is read for the same e-mail, and only the new password is then used to
        // log in.
        api.resetPassword(Backend.token(email), "senha-forte-3")
        val nova = api.login(email, "senha-forte-3")
        val autorizacao = api.createTemporaryAuthorization(nova.token)
        // Consuming the token gives a credential with the same id, which validates until it is
        // revoked and not after.
        val credencial = api.consumeTemporaryAuthorization(autorizacao.token)
        assertEquals(autorizacao.authorizationId, credencial.authorizationId)
        assertTrue(api.validateTemporaryAccess(credencial.authorizationId, credencial.accessSecret).valid)
        api.revokeTemporaryAccess(nova.token, credencial.authorizationId)
        assertFalse(api.validateTemporaryAccess(credencial.authorizationId, credencial.accessSecret).valid)
    }

    @Test
    fun erroDaApiViraHostingerApiException() {
        // This is a var captured by the handler, so each later assignment changes what the next
        // request receives.
        var resposta = Triple(429, """{"error":{"code":"RATE_LIMITED","message":"Calma."},"requestId":"r1"}""", "7")
        // Port 0 lets the system pick a free loopback port, which is read back from
        // servidor.address.
        val servidor = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { troca ->
                val (status, corpo, retryAfter) = resposta
                // The request body is drained before the response is written.
                troca.requestBody.readBytes()
                troca.responseHeaders.add("Retry-After", retryAfter)
                troca.responseHeaders.add("Content-Type", "application/json")
                // corpo.length counts characters, which equals the byte count only because every
                // body here is ASCII.
                troca.sendResponseHeaders(status, corpo.length.toLong())
                troca.responseBody.use { it.write(corpo.toByteArray()) }
            }
            start()
        }
        try {
            // A base URL ending in a double slash is accepted, while the URL in the last assertion
            // is rejected by the constructor.
            val api = ApiClient(baseUrl = "http://127.0.0.1:${servidor.address.port}/v1//")
            fun falha() = assertThrows(HostingerApiException::class.java) { runBlocking { api.forgotPassword("a@b.c") } }

            with(falha()) {
                // For a JSON error body, the status, code and message are copied, and Retry-After
                // "7" becomes 7 seconds.
                assertEquals(listOf(429, "RATE_LIMITED", "Calma.", 7), listOf(status, errorCode, message, retryAfterSeconds))
            }
            // A body that is not JSON gives HTTP_ERROR with a generic message, and Retry-After "0"
            // is reported as 1.
            resposta = Triple(502, "<html>Bad gateway</html>", "0")
            with(falha()) {
                assertEquals(listOf(502, "HTTP_ERROR", "Não foi possível concluir a solicitação.", 1), listOf(status, errorCode, message, retryAfterSeconds))
            }
            // A Retry-After in HTTP-date form, not a number of seconds, gives null.
            resposta = Triple(503, "{}", "Wed, 21 Oct 2026 07:28:00 GMT")
            assertNull(falha().retryAfterSeconds)
        } finally {
            // This is in finally so the port is freed even when an assertion fails.
            servidor.stop(0)
        }
        assertThrows(IllegalArgumentException::class.java) { ApiClient(baseUrl = "http://exemplo.example/api/") }
    }
}
