package studio.velleno.checkcell

import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ContaTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each use builds a new SessionStore over the same stored data.
     */
    private val store get() = SessionStore(ApplicationProvider.getApplicationContext())

    private fun preencher(email: String, senha: String) {
        // performTextReplacement clears the field first, so one test can refill the same fields
        // between attempts.
        compose.onNodeWithText("E-mail").performTextReplacement(email)
        compose.onNodeWithText("Senha").performTextReplacement(senha)
    }

    /**
     * Labels such as "Excluir conta", "SAIR" and "REENVIAR EM 60s" can show both on the screen and
     * in a dialog. Keeping only clickable nodes under a dialog picks the dialog's button, and
     * filterToOne fails when zero or several nodes match.
     */
    private fun noDialogo(texto: String) =
        compose.onAllNodesWithText(texto).filterToOne(hasClickAction() and hasAnyAncestor(isDialog()))

    /**
     * Stores a session so the app opens on the menu, then goes to the account screen and returns
     * the session so its e-mail and token can be checked.
     */
    private fun abrirConta(): StoredPermanentSession {
        val sessao = Backend.sessaoSalva()
        abrirApp()
        compose.esperarTexto("Câmeras")
        compose.onNodeWithContentDescription("Conta e configurações").performClick()
        compose.esperarTexto("Conta / Configurações")
        return sessao
    }

    private fun esperarLogin() = compose.esperarTexto("Acesso do técnico")

    /** Creates the account on the login screen and closes the notice that follows. */
    private fun cadastrar(email: String) {
        preencher(email, "senha-forte-1")
        compose.onNodeWithText("Criar conta").performClick()
        compose.esperarTexto("E-mail de confirmação enviado")
        assertTrue(Backend.emails.any { it.contains(email) })
        compose.onNodeWithText("OK").performClick()
    }

    @Test
    fun loginAbreOMenuESalvaASessao() {
        val email = Backend.contaConfirmada()
        abrirApp()
        esperarLogin()
        preencher(email, "senha-forte-1")
        compose.onNodeWithText("Entrar").performClick()
        compose.esperarTexto("Câmeras")
        assertEquals(email, store.loadPermanent()?.email)
    }

    @Test
    fun loginRecusaCamposVaziosSenhaErradaEContaNaoConfirmada() {
        abrirApp()
        esperarLogin()
        // Both fields are still empty, which gives the prompt to fill them in.
        compose.onNodeWithText("Entrar").performClick()
        compose.esperarTexto("Digite o e-mail e a senha.")

        preencher(Backend.contaConfirmada(), "senha-errada")
        compose.onNodeWithText("Entrar").performClick()
        compose.esperarTexto("E-mail ou senha incorretos.")

        // Registered but never verified, so login must ask for confirmation, offer a resend, and
        // store no session.
        val pendente = Backend.novoEmail()
        runBlocking { Backend.api().register(pendente, "senha-forte-1") }
        preencher(pendente, "senha-forte-1")
        compose.onNodeWithText("Entrar").performClick()
        compose.esperarTexto("Confirme seu e-mail antes de entrar.")
        compose.onNodeWithText("REENVIAR E-MAIL").assertExists()
        assertNull(store.loadPermanent())
    }

    @Test
    fun cadastroEAvisosDeContaExistente() {
        abrirApp()
        esperarLogin()
        val email = Backend.novoEmail()
        // "curta" has 5 characters, below the 8 the message asks for.
        preencher(email, "curta")
        compose.onNodeWithText("Criar conta").performClick()
        compose.esperarTexto("A senha precisa ter pelo menos 8 caracteres.")

        cadastrar(email)
        // Right after sign-up, the resend button starts its 60-second wait.
        compose.onNodeWithText("REENVIAR EM 60s").assertExists()

        // Signing up again with the same pending e-mail shows a notice, and the dialog itself
        // carries the resend countdown.
        compose.onNodeWithText("Criar conta").performClick()
        compose.esperarTexto("Este e-mail já está cadastrado, mas ainda não foi confirmado.")
        noDialogo("REENVIAR EM 60s").assertExists()
        compose.onNodeWithText("OK").performClick()

        // A confirmed e-mail gives the plain already-registered notice, and no resend option of
        // any kind appears.
        preencher(Backend.contaConfirmada(), "senha-forte-1")
        compose.onNodeWithText("Criar conta").performClick()
        compose.esperarTexto("Este e-mail já está cadastrado.")
        assertEquals(0, compose.onAllNodesWithText("REENVIAR", substring = true).fetchSemanticsNodes().size)
    }

    @Test
    fun reenvioRespeitaOCooldownEORetryAfterDoServidor() {
        abrirApp()
        esperarLogin()
        val email = Backend.novoEmail()
        cadastrar(email)
        compose.onNodeWithText("REENVIAR EM 60s").assert(isNotEnabled())

        // The screen's cooldown runs on the compose clock, the server's on its own: the server
        // still refuses and its Retry-After sets the next wait.
        compose.mainClock.advanceTimeBy(61_000)
        // The compose clock is 61 s on, but the server clock has not moved, so the server still
        // refuses the resend.
        compose.onNodeWithText("REENVIAR E-MAIL").performClick()
        compose.esperarTexto("Aguarde", substring = true)
        // The button is disabled again, now counting down the wait the server sent back.
        compose.onNodeWithText("REENVIAR EM", substring = true).assert(isNotEnabled())

        // Now both clocks are past the 60 s: 122 s on the compose clock and 61 s ahead on the
        // server's.
        compose.mainClock.advanceTimeBy(61_000)
        Backend.avanco = Duration.ofSeconds(61)
        try {
            // Counts this address's e-mails first, so the +1 below proves exactly one new e-mail
            // was sent.
            val enviados = Backend.emails.count { it.contains(email) }
            compose.onNodeWithText("REENVIAR E-MAIL").performClick()
            compose.esperarTexto("Se a conta ainda estiver pendente, enviaremos um novo link de confirmação.")
            compose.onNodeWithText("REENVIAR EM 60s").assertExists()
            assertEquals(enviados + 1, Backend.emails.count { it.contains(email) })
        } finally {
            Backend.avanco = Duration.ZERO
        }
    }

    @Test
    fun esqueciASenhaEnviaOLinkDeRedefinicao() {
        abrirApp()
        esperarLogin()
        // With the e-mail field empty, the first click only asks for an address.
        compose.onNodeWithText("ESQUECI A SENHA").performClick()
        compose.esperarTexto("Digite seu e-mail acima.")
        val email = Backend.contaConfirmada()
        compose.onNodeWithText("E-mail").performTextInput(email)
        compose.onNodeWithText("ESQUECI A SENHA").performClick()
        compose.esperarTexto("Se houver uma conta com esse e-mail, enviamos o link para redefinir a senha.")
        // The newest recorded e-mail must be the reset message for this address.
        assertTrue(Backend.emails.last().contains("$email: redefinição de senha"))
    }

    @Test
    fun sessaoSalvaEhMantidaNoInicioEApagadaNo401() {
        val sessao = Backend.sessaoSalva()
        // A valid stored session leads straight to the menu and keeps the same token. use closes
        // the activity before the next launch.
        abrirApp().use { compose.esperarTexto("Câmeras") }
        assertEquals(sessao.token, store.loadPermanent()?.token)

        store.savePermanent(StoredPermanentSession("token-revogado", "x@teste.example", "2030-01-01T00:00:00Z"))
        abrirApp()
        esperarLogin()
        assertNull(store.loadPermanent())
    }

    @Test
    fun contaMostraOEmailEExcluiAContaComASenha() {
        val sessao = abrirConta()
        compose.onNodeWithText(sessao.email).assertExists()
        compose.onNodeWithText("Excluir conta").performClick()
        // A wrong password must leave the user on the account screen with an error.
        compose.onNodeWithText("Senha").performTextInput("senha-errada")
        noDialogo("Excluir conta").performClick()
        compose.esperarTexto("Não foi possível excluir a conta. Verifique a senha e tente novamente.")

        compose.onNodeWithText("Senha").performTextReplacement("senha-forte-1")
        noDialogo("Excluir conta").performClick()
        esperarLogin()
        assertEquals("Conta e dados relacionados excluídos.", ShadowToast.getTextOfLatestToast())
        assertNull(store.loadPermanent())
        try {
            runBlocking { Backend.api().login(sessao.email, "senha-forte-1") }
            fail("a conta excluída ainda entra")
        } catch (e: HostingerApiException) {
            assertEquals("INVALID_CREDENTIALS", e.errorCode)
        }
    }

    @Test
    fun sairPedeConfirmacaoEEncerraASessao() {
        val sessao = abrirConta()
        compose.onNodeWithText("SAIR").performClick()
        compose.onNodeWithText("Você tem certeza de que deseja sair da sua conta?").assertExists()
        // Cancelling must close the dialog and keep the user signed in.
        noDialogo("CANCELAR").performClick()
        compose.onNodeWithText("Sair da conta?").assertDoesNotExist()

        compose.onNodeWithText("SAIR").performClick()
        noDialogo("SAIR").performClick()
        esperarLogin()
        assertNull(store.loadPermanent())
        // Logout must also end the session on the server, so asking for it afterwards gets a 401.
        val erro = runCatching { runBlocking { Backend.api().session(sessao.token) } }.exceptionOrNull()
        assertEquals(401, (erro as HostingerApiException).status)
    }

    @Test
    fun privacidadeMostraAPoliticaEOContatoDoSuporte() {
        abrirConta()
        compose.onNodeWithText("Privacidade (LGPD), avisos e suporte").performClick()
        // The whole policy text has to show as a single node.
        compose.onNodeWithText(POLITICA_LEGAL_COMPLETA_BR).assertExists()
        compose.onNodeWithText("E-mail suporte").performClick()
        val aplicativo = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        // The shadow application records the started intent instead of opening an app.
        val intent = aplicativo.nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertTrue(intent.dataString!!.startsWith("mailto:support@mail.example"))

        // With no e-mail app to take it, the address is shown instead.
        aplicativo.checkActivities(true)
        // After checkActivities(true), Robolectric looks for an activity to handle the intent, and
        // no installed app handles mailto, so the app's fallback must run.
        compose.onNodeWithText("E-mail suporte").performClick()
        assertEquals("Envie um e-mail para support@mail.example", ShadowToast.getTextOfLatestToast())
    }
}
