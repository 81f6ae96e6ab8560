/*
 * Stores fixed Portuguese captions for a login screen as top-level composable lambdas, created
 * once and reused; label lambdas take no receiver, button captions take RowScope.
 */
package studio.velleno.checkcell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Sets black explicitly, unlike the button captions, which take the color supplied by their
 * surroundings.
 */
internal val emailLabel: @Composable () -> Unit = {
    Text(text = "E-mail", color = Color.Black)
}

internal val passwordLabel: @Composable () -> Unit = {
    Text(text = "Senha", color = Color.Black)
}

internal val enterButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "ENTRAR")
}

internal val createAccountButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "CRIAR CONTA")
}

internal val forgotPasswordTextButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "ESQUECI MINHA SENHA")
}

internal val okTextButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "OK")
}
