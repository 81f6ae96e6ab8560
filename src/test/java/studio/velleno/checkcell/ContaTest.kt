package studio.velleno.checkcell

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContaTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun entrar(email: String, senha: String) {
        compose.onNodeWithText("E-mail").performTextInput(email)
        compose.onNodeWithText("Senha").performTextInput(senha)
        compose.onNodeWithText("Entrar").performClick()
    }

    @Test
    fun loginAbreOMenuESalvaASessao() {
        val email = Backend.contaConfirmada()
        abrirApp()
        compose.esperarTexto("Acesso do técnico")
        entrar(email, "senha-forte-1")
        compose.esperarTexto("Câmeras")
        assertEquals(email, SessionStore(ApplicationProvider.getApplicationContext()).loadPermanent()?.email)
    }
}
