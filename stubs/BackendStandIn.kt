// Backend stand-in, not the real server: a small in-memory replacement for the Check Cell backend,
// written from ApiClient's calls alone, for the tests and local runs on a loopback port. E-mails
// it would send are printed instead.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class BackendStandIn(
    porta: Int,
    private val enviarEmail: (String) -> Unit = ::println,
    private val agora: () -> Instant = Instant::now,
) {
    private class Conta(val email: String, var senha: String, var confirmada: Boolean)
    private class Sessao(val email: String, val expira: Instant)
    private class Autorizacao(val id: String, val email: String, val sessao: String, val expira: Instant) {
        var segredo: String? = null
        var revogada = false
    }
    private class Falha(val status: Int, val codigo: String, mensagem: String, val retryAfter: Long? = null) :
        Exception(mensagem)

    private val servidor = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0)
    private val aleatorio = SecureRandom()
    private val contas = mutableMapOf<String, Conta>()
    private val confirmacoes = mutableMapOf<String, String>()
    private val redefinicoes = mutableMapOf<String, String>()
    private val ultimoEnvio = mutableMapOf<String, Instant>()
    private val sessoes = mutableMapOf<String, Sessao>()
    private val tokensQr = mutableMapOf<String, Autorizacao>()
    private val autorizacoes = mutableMapOf<String, Autorizacao>()

    val porta: Int get() = servidor.address.port

    fun start(): BackendStandIn {
        servidor.createContext("/") { troca -> synchronized(this) { atender(troca) } }
        servidor.start()
        return this
    }

    fun stop() = servidor.stop(0)

    private fun atender(troca: HttpExchange) {
        val (status, resposta) = try {
            rotear(troca.requestMethod, troca.requestURI.path.trim('/'), troca)
        } catch (falha: Falha) {
            falha.retryAfter?.let { troca.responseHeaders.add("Retry-After", it.toString()) }
            // 401 only to GET: the JDK's HttpURLConnection, which ktor's Android engine uses under
            // Robolectric, throws away a 401 answer to a request with a body (HttpRetryException in
            // streaming mode). Those get 403 with the same error code, which is what the app reads.
            (if (falha.status == 401 && troca.requestMethod != "GET") 403 else falha.status) to buildJsonObject {
                put("error", buildJsonObject {
                    put("code", falha.codigo)
                    put("message", falha.message)
                })
                put("requestId", UUID.randomUUID().toString())
            }
        }
        val bytes = resposta.toString().toByteArray()
        troca.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        troca.sendResponseHeaders(status, bytes.size.toLong())
        troca.responseBody.use { it.write(bytes) }
    }

    private fun rotear(metodo: String, rota: String, troca: HttpExchange): Pair<Int, JsonObject> {
        val corpo = troca.requestBody.use { it.readBytes().decodeToString() }
        val json = if (corpo.isBlank()) JsonObject(emptyMap()) else runCatching {
            Json.parseToJsonElement(corpo).jsonObject
        }.getOrElse { throw Falha(400, "VALIDATION_ERROR", "Corpo da requisição inválido.") }
        fun campo(nome: String) = (json[nome] as? JsonPrimitive)?.contentOrNull
            ?: throw Falha(400, "VALIDATION_ERROR", "Campo obrigatório: $nome.")
        val bearer = troca.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return when ("$metodo $rota") {
            "POST auth/register" -> registrar(campo("email").trim().lowercase(), campo("password"))
            "POST auth/email/verify" -> confirmar(campo("token"))
            "POST auth/email/resend" -> reenviar(campo("email").trim().lowercase())
            "POST auth/login" -> entrar(campo("email").trim().lowercase(), campo("password"))
            "GET auth/session" -> sessao(bearer).let { s ->
                200 to buildJsonObject {
                    put("user", buildJsonObject { put("email", s.email) })
                    put("expiresAt", s.expira.toString())
                }
            }
            "POST auth/logout" -> {
                sessao(bearer)
                sessoes.remove(bearer)
                mensagem("Sessão encerrada.")
            }
            "POST auth/password/forgot" -> esqueci(campo("email").trim().lowercase())
            "POST auth/password/reset" -> redefinir(campo("token"), campo("newPassword"))
            "POST auth/password/change" -> {
                val conta = contas.getValue(sessao(bearer).email)
                if (conta.senha != campo("currentPassword")) throw Falha(403, "INVALID_CREDENTIALS", "Senha atual incorreta.")
                conta.senha = senhaValida(campo("newPassword"))
                mensagem("Senha alterada.")
            }
            "DELETE account" -> excluir(sessao(bearer).email, campo("password"))
            "POST temporary-authorizations" -> criarAutorizacao(sessao(bearer).email, bearer!!)
            "POST temporary-authorizations/consume" -> consumir(campo("token"))
            "POST temporary-access/validate" -> validar(campo("authorizationId"), campo("accessSecret"))
            "POST temporary-access/revoke" -> {
                sessao(bearer)
                val autorizacao = autorizacoes[campo("authorizationId")]?.takeIf { it.sessao == bearer }
                    ?: throw Falha(404, "NOT_FOUND", "Autorização não encontrada.")
                autorizacao.revogada = true
                mensagem("Acesso temporário revogado.")
            }
            else -> throw Falha(404, "NOT_FOUND", "Rota não encontrada.")
        }
    }

    private fun registrar(email: String, senha: String): Pair<Int, JsonObject> {
        contas[email]?.let {
            if (it.confirmada) throw Falha(409, "ACCOUNT_ALREADY_EXISTS", "Este e-mail já está cadastrado.")
            throw Falha(409, "ACCOUNT_PENDING_VERIFICATION", "Este e-mail aguarda confirmação.")
        }
        if (!email.contains('@')) throw Falha(400, "VALIDATION_ERROR", "E-mail inválido.")
        contas[email] = Conta(email, senhaValida(senha), confirmada = false)
        enviarConfirmacao(email)
        return 201 to mensagem("Conta criada. Confirme pelo e-mail enviado.").second
    }

    private fun enviarConfirmacao(email: String) {
        val token = hex()
        confirmacoes.values.remove(email)
        confirmacoes[token] = email
        ultimoEnvio[email] = agora()
        enviarEmail("E-mail para $email: confirmação do cadastro, token: $token")
    }

    private fun confirmar(token: String): Pair<Int, JsonObject> {
        val email = confirmacoes.remove(token) ?: throw Falha(400, "INVALID_TOKEN", "Link de confirmação inválido ou já usado.")
        contas[email]?.confirmada = true
        return mensagem("E-mail confirmado.")
    }

    private fun reenviar(email: String): Pair<Int, JsonObject> {
        val espera = ultimoEnvio[email]?.let { 60 - Duration.between(it, agora()).seconds } ?: 0
        if (espera > 0) throw Falha(429, "RATE_LIMITED", "Aguarde para reenviar.", retryAfter = espera)
        ultimoEnvio[email] = agora()
        if (contas[email]?.confirmada == false) enviarConfirmacao(email)
        return mensagem("Se a conta estiver pendente, um novo e-mail foi enviado.")
    }

    private fun entrar(email: String, senha: String): Pair<Int, JsonObject> {
        val conta = contas[email]?.takeIf { it.senha == senha }
            ?: throw Falha(401, "INVALID_CREDENTIALS", "E-mail ou senha incorretos.")
        if (!conta.confirmada) throw Falha(403, "EMAIL_NOT_VERIFIED", "Confirme seu e-mail antes de entrar.")
        val token = hex()
        val expira = agora().truncatedTo(ChronoUnit.SECONDS).plus(30, ChronoUnit.DAYS)
        sessoes[token] = Sessao(email, expira)
        return 200 to buildJsonObject {
            put("token", token)
            put("expiresAt", expira.toString())
            put("user", buildJsonObject { put("email", email) })
        }
    }

    private fun sessao(bearer: String?): Sessao =
        sessoes[bearer]?.takeIf { it.expira.isAfter(agora()) && contas.containsKey(it.email) }
            ?: throw Falha(401, "UNAUTHORIZED", "Sessão inválida ou expirada.")

    private fun esqueci(email: String): Pair<Int, JsonObject> {
        if (contas[email]?.confirmada == true) {
            val token = hex()
            redefinicoes[token] = email
            enviarEmail("E-mail para $email: redefinição de senha, token: $token")
        }
        return mensagem("Se houver uma conta com esse e-mail, enviamos o link.")
    }

    private fun redefinir(token: String, novaSenha: String): Pair<Int, JsonObject> {
        val email = redefinicoes[token] ?: throw Falha(400, "INVALID_TOKEN", "Link de redefinição inválido ou já usado.")
        contas[email]?.senha = senhaValida(novaSenha)
        redefinicoes.remove(token)
        sessoes.values.removeAll { it.email == email }
        return mensagem("Senha redefinida.")
    }

    private fun excluir(email: String, senha: String): Pair<Int, JsonObject> {
        if (contas.getValue(email).senha != senha) throw Falha(403, "INVALID_CREDENTIALS", "Senha incorreta.")
        contas.remove(email)
        sessoes.values.removeAll { it.email == email }
        tokensQr.values.removeAll { it.email == email }
        autorizacoes.values.removeAll { it.email == email }
        return mensagem("Conta excluída.")
    }

    private fun criarAutorizacao(email: String, sessao: String): Pair<Int, JsonObject> {
        val inicio = agora().truncatedTo(ChronoUnit.SECONDS)
        val token = hex()
        val autorizacao = Autorizacao(UUID.randomUUID().toString(), email, sessao, inicio.plus(2, ChronoUnit.HOURS))
        tokensQr[token] = autorizacao
        autorizacoes[autorizacao.id] = autorizacao
        return 201 to buildJsonObject {
            put("authorizationId", autorizacao.id)
            put("token", token)
            put("expiresAt", autorizacao.expira.toString())
            put("serverNow", inicio.toString())
        }
    }

    private fun consumir(token: String): Pair<Int, JsonObject> {
        val autorizacao = tokensQr.remove(token) ?: throw Falha(404, "NOT_FOUND", "Autorização não encontrada ou já usada.")
        if (!autorizacao.expira.isAfter(agora())) throw Falha(410, "AUTHORIZATION_EXPIRED", "Autorização expirada.")
        val segredo = hex()
        autorizacao.segredo = segredo
        return 200 to buildJsonObject {
            put("authorizationId", autorizacao.id)
            put("accessSecret", segredo)
            put("expiresAt", autorizacao.expira.toString())
        }
    }

    private fun validar(id: String, segredo: String): Pair<Int, JsonObject> {
        val autorizacao = autorizacoes[id]
            ?.takeIf { it.segredo == segredo && !it.revogada && it.expira.isAfter(agora()) }
        return 200 to buildJsonObject {
            put("valid", autorizacao != null)
            autorizacao?.let { put("expiresAt", it.expira.toString()) }
        }
    }

    private fun senhaValida(senha: String): String =
        senha.takeIf { it.length >= 8 } ?: throw Falha(400, "VALIDATION_ERROR", "A senha precisa ter pelo menos 8 caracteres.")

    private fun mensagem(texto: String) = 200 to buildJsonObject { put("message", texto) }

    private fun hex(): String = ByteArray(32).also(aleatorio::nextBytes).joinToString("") { "%02x".format(it) }
}

/** Runs the stand-in on its own: the port comes from the first argument, else 18787. */
fun main(args: Array<String>) {
    val servidor = BackendStandIn(args.firstOrNull()?.toInt() ?: 18787).start()
    println("Backend stand-in em http://127.0.0.1:${servidor.porta}/")
}
