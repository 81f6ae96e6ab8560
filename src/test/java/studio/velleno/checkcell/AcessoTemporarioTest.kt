package studio.velleno.checkcell

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AcessoTemporarioTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /** A QR token that a signed-in technician generated on another device. */
    private fun tokenDeOutroAparelho(): String = runBlocking {
        // Logs in a fresh confirmed account and asks the server for an authorization, so the token
        // stands for a QR shown on another device.
        val sessao = Backend.api().login(Backend.contaConfirmada(), "senha-forte-1")
        Backend.api().createTemporaryAuthorization(sessao.token).token
    }

    /**
     * Stores a permanent session before launch so the app opens on the menu, and returns it so a
     * test can end that session on the server.
     */
    private fun abrirAutorizacao(): StoredPermanentSession {
        val sessao = Backend.sessaoSalva()
        abrirApp()
        compose.esperarTexto("Câmeras")
        compose.onNodeWithContentDescription("Conta e configurações").performClick()
        compose.onNodeWithText("Autorizar leitura por 2 horas").performClick()
        compose.esperarTexto("Autorizar aparelho")
        return sessao
    }

    @Test
    fun autorizarAparelhoMostraOQrAteExpirar() {
        abrirAutorizacao()
        compose.onNodeWithText("Gerar QR de autorização").performClick()
        compose.esperarTexto("Válido por 2 horas")
        compose.onNodeWithContentDescription("QR Code de autorização temporária").assertExists()
        compose.onNodeWithText("Expira às", substring = true).assertExists()

        // 2 × 3,600,000 + 1,000 = 7,201,000 ms, one second past the two hours.
        compose.mainClock.advanceTimeBy(2 * 3_600_000L + 1_000)
        compose.esperarTexto("Autorização expirada. Gere um novo QR Code.")
        compose.onNodeWithContentDescription("QR Code de autorização temporária").assertDoesNotExist()
    }

    @Test
    fun autorizarAparelhoComSessaoEncerradaMostraOErro() {
        val sessao = abrirAutorizacao()
        // Ends the session on the server while the screen is open, so the app still holds a token
        // the server now refuses.
        runBlocking { Backend.api().logout(sessao.token) }
        compose.onNodeWithText("Gerar QR de autorização").performClick()
        compose.esperarTexto(
            "Erro de autenticação. Sua sessão não está válida. Entre novamente e tente gerar o QR Code."
        )
    }

    @Test
    fun linkConsomeOTokenEAbreOMenuComAContagemAteExpirar() {
        // The token from another account goes in the link's token parameter, as when the link
        // opens the app.
        abrirApp("checkcell://authorize?token=${tokenDeOutroAparelho()}")
        compose.esperarTexto("Câmeras")
        // A temporary credential must be stored once the link has been consumed.
        assertNotNull(SessionStore(context).loadTemporary())
        compose.onNodeWithContentDescription("Conta e configurações").performClick()
        compose.onNodeWithText("Acesso temporário").assertExists()
        // The countdown of the two hours, as HH:MM:SS.
        compose.onNode(
            SemanticsMatcher("contagem") { no ->
                no.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(Regex("0[12]:[0-5]\\d:[0-5]\\d")) }
            }
        ).assertExists()
        // The menu must show the temporary access, not a connected account.
        compose.onNodeWithText("Conta conectada").assertDoesNotExist()

        // Past the expiry, the app must go back to login and drop the stored temporary credential.
        compose.mainClock.advanceTimeBy(2 * 3_600_000L + 1_000)
        compose.esperarTexto("Acesso do técnico")
        assertNull(SessionStore(context).loadTemporary())
    }

    @Test
    fun linkRecusadoMostraOAviso() {
        // This malformed token must be refused with the invalid-link toast.
        abrirApp("checkcell://authorize?token=nao-e-um-token")
        compose.esperarTexto("Acesso do técnico")
        assertEquals("Link de autorização inválido.", ShadowToast.getTextOfLatestToast())

        // 64 characters, shaped like a token but never issued, so the refusal comes from the
        // server.
        abrirApp("checkcell://authorize?token=${"ab".repeat(32)}")
        val falhaDoServidor = "Não foi possível usar esta autorização. Ela pode ter expirado ou já ter sido utilizada."
        // Toasts are not in the compose tree, so esperar polls the toast shadow instead of using
        // esperarTexto.
        compose.esperar { ShadowToast.getTextOfLatestToast() == falhaDoServidor }
        assertNull(SessionStore(context).loadTemporary())
    }

    @Test
    fun credencialSalvaEhValidadaNoInicio() {
        // Consumes the authorization without the UI and stores the result, as if a link had been
        // handled in an earlier run.
        val credencial = runBlocking { AcessoTemporario.consumir(Backend.api(), tokenDeOutroAparelho()) }
        AcessoTemporario.salvar(context, credencial)
        // use closes the activity so that the second launch starts from scratch.
        abrirApp().use { compose.esperarTexto("Câmeras") }

        val dono = runBlocking { Backend.api().login(Backend.contaConfirmada(), "senha-forte-1") }
        // Consumes a fresh authorization and then revokes it with the owner's token, so the device
        // holds a credential the server no longer accepts.
        val revogada = runBlocking {
            val autorizacao = Backend.api().createTemporaryAuthorization(dono.token)
            AcessoTemporario.consumir(Backend.api(), autorizacao.token).also {
                Backend.api().revokeTemporaryAccess(dono.token, it.authorizationId)
            }
        }
        AcessoTemporario.salvar(context, revogada)
        abrirApp()
        compose.esperarTexto("Acesso do técnico")
        assertNull(SessionStore(context).loadTemporary())
    }
}
