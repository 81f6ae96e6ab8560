/*
 * Manages a temporary-access credential: it stores the credential through SessionStore, exchanges
 * a 64-character hex token for a new one through ApiClient, and checks a credential against the
 * server. Every load, save and clear also wipes a legacy SharedPreferences file. processarDeepLink
 * chooses between reusing a stored credential that has not expired, rejecting a malformed token
 * locally, and consuming the token. It does not clear storage itself; it returns flags that the
 * caller acts on. The structural check rejects a credential whose id is not a UUID or whose expiry
 * cannot be read.
 */
package studio.velleno.checkcell

import android.content.Context
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.CancellationException

object AcessoTemporario {
    /**
     * Name of the legacy preferences file. Its contents are erased on every load, save and clear,
     * so old data never outlives a call here.
     */
    private const val PREFERENCIAS_LEGADAS = "checkcell_temporary_access"
    /**
     * matches() requires the whole string to be 64 lowercase hex characters, so uppercase or
     * padded input fails.
     */
    private val tokenRegex = Regex("[0-9a-f]{64}")

    fun carregar(context: Context): CredencialTemporaria? {
        limparPreferenciasLegadas(context)
        val stored = SessionStore(context).loadTemporary()
        TemporaryAccessDiagnostics.log("access-load stored-found=${stored != null}")
        // With nothing stored, returns null without clearing anything.
        if (stored == null) return null
        val credencial = CredencialTemporaria(stored.authorizationId, stored.accessSecret, stored.expiresAt)
            .takeIf(::ehEstruturalmenteValida)
        TemporaryAccessDiagnostics.log("access-load structurally-valid=${credencial != null}")
        // A stored credential that fails the structural check is deleted, so the next load also
        // returns null instead of failing again.
        return credencial ?: run {
            limpar(context)
            null
        }
    }

    fun salvar(context: Context, credential: CredencialTemporaria) {
        // Throws IllegalArgumentException before anything is written, so a malformed credential
        // never replaces the stored one.
        require(ehEstruturalmenteValida(credential))
        limparPreferenciasLegadas(context)
        SessionStore(context).saveTemporary(
            StoredTemporaryAccess(credential.authorizationId, credential.accessSecret, credential.expiresAt)
        )
    }

    fun limpar(context: Context) {
        SessionStore(context).clearTemporary()
        limparPreferenciasLegadas(context)
    }

    suspend fun consumir(apiClient: ApiClient, token: String): CredencialTemporaria {
        // A bad token throws IllegalArgumentException before any network call; processarDeepLink
        // catches this as a consume failure.
        require(tokenRegex.matches(token))
        val resposta = apiClient.consumeTemporaryAuthorization(token)
        return CredencialTemporaria(
            authorizationId = resposta.authorizationId,
            accessSecret = resposta.accessSecret,
            expiresAt = resposta.expiresAt
        ).also { require(ehEstruturalmenteValida(it)) }
    }

    suspend fun validar(apiClient: ApiClient, credential: CredencialTemporaria): Boolean {
        val resposta = apiClient.validateTemporaryAccess(credential.authorizationId, credential.accessSecret)
        // Valid only if the server says so and its expiry is the same instant as the local one.
        // Different offsets for the same moment still match, and a null server expiry gives false.
        return resposta.valid &&
            resposta.expiresAt?.let(OffsetDateTime::parse)?.toInstant() == credential.expiraEm().toInstant()
    }

    suspend fun processarDeepLink(
        client: ApiClient,
        tokenValue: String?,
        existing: CredencialTemporaria?,
        agora: OffsetDateTime = OffsetDateTime.now()
    ): ResultadoDeepLinkTemporario {
        TemporaryAccessDiagnostics.log(
            "deep-link-resolver existing=${existing != null} token-present=${!tokenValue.isNullOrBlank()}"
        )
        if (existing != null) {
            val estrutural = ehEstruturalmenteValida(existing)
            // The expiry must be strictly after agora, so a credential expiring exactly now is
            // treated as expired.
            val active = existing.takeIf { estrutural && it.expiraEm().isAfter(agora) }
            TemporaryAccessDiagnostics.log(
                "deep-link-resolver existing-structural=$estrutural " +
                    "within-window=${active != null}"
            )
            if (active != null) {
                TemporaryAccessDiagnostics.log("deep-link-resolver route=restore-existing")
                return ResultadoDeepLinkTemporario.AcessoAtivo(active, consumiuNovoToken = false)
            }
        }
        // The token must be exactly 64 lowercase hex characters. tokenInvalido marks this local
        // rejection, unlike a server failure; an existing credential that got here has expired or is
        // malformed, so it is discarded.
        if (tokenValue.isNullOrBlank() || !tokenRegex.matches(tokenValue)) {
            TemporaryAccessDiagnostics.log("deep-link-resolver route=fail-invalid-token")
            return ResultadoDeepLinkTemporario.Falha(
                descartarCredencialExistente = existing != null,
                tokenInvalido = true
            )
        }
        return try {
            TemporaryAccessDiagnostics.log("deep-link-resolver route=consume")
            ResultadoDeepLinkTemporario.AcessoAtivo(
                credential = consumir(client, tokenValue),
                consumiuNovoToken = true
            ).also {
                TemporaryAccessDiagnostics.log("deep-link-resolver consume-result=success")
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            TemporaryAccessDiagnostics.log("deep-link-resolver consume-result=failure")
            ResultadoDeepLinkTemporario.Falha(
                descartarCredencialExistente = existing != null,
                tokenInvalido = false
            )
        }
    }

    private fun limparPreferenciasLegadas(context: Context) {
        context.getSharedPreferences(PREFERENCIAS_LEGADAS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    /**
     * Returns false if either parse throws. Each call is made only for its side effect of throwing
     * on bad input.
     */
    private fun ehEstruturalmenteValida(credencial: CredencialTemporaria): Boolean {
        return try {
            UUID.fromString(credencial.authorizationId)
            tokenRegex.matches(credencial.accessSecret)
            credencial.expiraEm()
            true
        } catch (_: Exception) {
            false
        }
    }
}
