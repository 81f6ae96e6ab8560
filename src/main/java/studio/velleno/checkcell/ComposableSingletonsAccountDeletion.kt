/*
 * Stores fixed Portuguese captions for account deletion as top-level composable lambdas, created
 * once and reused rather than rebuilt on each recomposition.
 */
package studio.velleno.checkcell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val deleteAccountButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "EXCLUIR MINHA CONTA")
}

/**
 * Takes no RowScope receiver, so it fits label or title slots instead of button content.
 */
internal val deleteAccountConfirmQuestion: @Composable () -> Unit = {
    Text(text = "Excluir conta permanentemente?")
}

internal val currentPasswordLabel: @Composable () -> Unit = {
    Text(text = "Senha atual")
}

internal val deleteAccountTextButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "EXCLUIR CONTA")
}

internal val cancelTextButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "CANCELAR")
}
