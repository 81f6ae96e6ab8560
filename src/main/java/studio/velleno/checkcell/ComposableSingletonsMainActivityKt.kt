/*
 * Holds each fixed label, dialog title, dialog message and icon as a composable lambda in an
 * object, so every access returns the same instance to pass into a content slot.
 */
package studio.velleno.checkcell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button, dialog and icon contents used by the screens in MainActivity.
object ComposableSingletonsMainActivityKt {
  /**
   * The RowScope receiver fits these lambdas to row-scoped content slots such as a Material 3
   * button's; all text here is hard-coded, not read from string resources.
   */
  internal val touchBackButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "VOLTAR")
  }

  internal val authorizeDeviceButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "AUTORIZAR APARELHO")
  }

  /**
   * Same label as touchBackButtonText but a separate value, so editing one screen's label leaves
   * the other unchanged.
   */
  internal val colorsBackButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "VOLTAR")
  }

  internal val logoutButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "SAIR")
  }

  /**
   * Shares the label of logoutButtonText yet stays separate, so the dialog's confirm wording can
   * change on its own.
   */
  internal val logoutConfirmButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "SAIR")
  }

  internal val logoutCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "CANCELAR")
  }

  /**
   * No RowScope receiver, so this and logoutDialogText fit plain () -> Unit slots such as a
   * dialog's title and text.
   */
  internal val logoutDialogTitle: @Composable () -> Unit = {
    Text(text = "Sair da conta?")
  }

  internal val logoutDialogText: @Composable () -> Unit = {
    Text(text = "Você tem certeza de que deseja sair da sua conta?")
  }

  /**
   * The contentDescription is what accessibility services announce, since the icon shows no
   * visible text.
   */
  internal val settingsIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Settings, contentDescription = "Conta e configurações")
  }

  /**
   * Mixed case, unlike most labels here, which are upper case.
   */
  internal val diagnosticBackButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Voltar")
  }

  internal val accountBackButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Voltar")
  }

  internal val speakerQuickTestButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "\uD83D\uDD0A TESTE RÁPIDO")
  }

  internal val earpieceQuickTestButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "☎\uFE0F TESTE RÁPIDO")
  }

  internal val playRecordingButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "▶ OUVIR GRAVAÇÃO")
  }

  internal val allowCameraButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "PERMITIR CÂMERA")
  }

  internal val switchCameraProfileButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "\uD83D\uDD04 TROCAR PERFIL DESTA CÂMERA")
  }

  internal val previousButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "ANTERIOR")
  }

  internal val nextButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "PRÓXIMA")
  }

  internal val testVibrationButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "\uD83D\uDCF3 TESTAR VIBRAÇÃO")
  }

  internal val refreshButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "\uD83D\uDD04 ATUALIZAR")
  }
}
