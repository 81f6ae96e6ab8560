/*
 * Persists two independent credential records in one private SharedPreferences file: a permanent
 * session and a temporary access, each kept as three string keys. Loading a record needs all three
 * of its keys, and saving writes all three in a single edit. Clearing one record leaves the other
 * untouched, while clearAll wipes the whole file.
 */
package studio.velleno.checkcell

import android.content.Context

/**
 * Keeps the permanent session and the temporary access in the app's private preferences. A record
 * with any field missing reads as absent.
 */
class SessionStore(context: Context) {
    private val preferencias = context.getSharedPreferences("checkcell_session", Context.MODE_PRIVATE)

    fun loadPermanent(): StoredPermanentSession? =
        ler(SESSAO_TOKEN, SESSAO_EMAIL, SESSAO_EXPIRA)?.let { (token, email, expiresAt) ->
            StoredPermanentSession(token, email, expiresAt)
        }

    fun savePermanent(sessao: StoredPermanentSession) =
        gravar(SESSAO_TOKEN to sessao.token, SESSAO_EMAIL to sessao.email, SESSAO_EXPIRA to sessao.expiresAt)

    fun clearPermanent() = apagar(SESSAO_TOKEN, SESSAO_EMAIL, SESSAO_EXPIRA)

    fun loadTemporary(): StoredTemporaryAccess? =
        ler(ACESSO_ID, ACESSO_SEGREDO, ACESSO_EXPIRA)?.let { (id, segredo, expiresAt) ->
            StoredTemporaryAccess(id, segredo, expiresAt)
        }

    fun saveTemporary(acesso: StoredTemporaryAccess) =
        gravar(ACESSO_ID to acesso.authorizationId, ACESSO_SEGREDO to acesso.accessSecret, ACESSO_EXPIRA to acesso.expiresAt)

    fun clearTemporary() = apagar(ACESSO_ID, ACESSO_SEGREDO, ACESSO_EXPIRA)

    fun clearAll() = preferencias.edit().clear().apply()

    /**
     * map returns null from ler at the first missing key, so a partly stored record never yields a
     * partial list. The loaders destructure the result, relying on exactly three values in the
     * order the keys were passed.
     */
    private fun ler(vararg chaves: String): List<String>? =
        chaves.map { preferencias.getString(it, null) ?: return null }

    /**
     * All pairs go through one editor and one apply(), so they are committed together; apply()
     * updates memory at once and writes to disk in the background.
     */
    private fun gravar(vararg valores: Pair<String, String>) =
        preferencias.edit().apply { valores.forEach { (chave, valor) -> putString(chave, valor) } }.apply()

    private fun apagar(vararg chaves: String) =
        preferencias.edit().apply { chaves.forEach { remove(it) } }.apply()

    private companion object {
        const val SESSAO_TOKEN = "permanent_token"
        const val SESSAO_EMAIL = "permanent_email"
        const val SESSAO_EXPIRA = "permanent_expires_at"
        const val ACESSO_ID = "temporary_authorization_id"
        const val ACESSO_SEGREDO = "temporary_access_secret"
        const val ACESSO_EXPIRA = "temporary_expires_at"
    }
}
