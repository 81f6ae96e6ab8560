@file:Suppress("PropertyName")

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
   * Each val is created once and kept by the object, so every caller passing it as a button's
   * content gets the same lambda instance on every recomposition. The RowScope receiver matches
   * the content slot of Material3 buttons.
   */
  internal val `lambda$2135044288`: @Composable RowScope.() -> Unit = {
    Text(text = "VOLTAR")
  }

  internal val `lambda$1843731209`: @Composable RowScope.() -> Unit = {
    Text(text = "AUTORIZAR APARELHO")
  }

  /**
   * This is a separate value from the other "VOLTAR" label, so editing the text here leaves that
   * one unchanged.
   */
  internal val `lambda$1227703872`: @Composable RowScope.() -> Unit = {
    Text(text = "VOLTAR")
  }

  internal val `lambda$903695489`: @Composable RowScope.() -> Unit = {
    Text(text = "SAIR")
  }

  internal val `lambda$1778860623`: @Composable RowScope.() -> Unit = {
    Text(text = "SAIR")
  }

  internal val `lambda$-886737779`: @Composable RowScope.() -> Unit = {
    Text(text = "CANCELAR")
  }

  /**
   * There is no RowScope receiver, so this fits plain composable slots, such as a dialog's title
   * or text.
   */
  internal val `lambda$1621071272`: @Composable () -> Unit = {
    Text(text = "Sair da conta?")
  }

  internal val `lambda$288272071`: @Composable () -> Unit = {
    Text(text = "Você tem certeza de que deseja sair da sua conta?")
  }

  /**
   * Accessibility services read contentDescription aloud, and passing null instead would mark the
   * icon as decorative.
   */
  internal val `lambda$-1274718604`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Settings, contentDescription = "Conta e configurações")
  }

  /**
   * Text shows strings exactly as given, so this mixed-case label stays distinct from the
   * uppercase ones.
   */
  internal val `lambda$-65154669`: @Composable RowScope.() -> Unit = {
    Text(text = "Voltar")
  }

  internal val `lambda$38613333`: @Composable RowScope.() -> Unit = {
    Text(text = "Voltar")
  }

  internal val `lambda$-19174992`: @Composable RowScope.() -> Unit = {
    Text(text = "\uD83D\uDD0A TESTE RÁPIDO")
  }

  internal val `lambda$213626137`: @Composable RowScope.() -> Unit = {
    Text(text = "☎\uFE0F TESTE RÁPIDO")
  }

  internal val `lambda$343038572`: @Composable RowScope.() -> Unit = {
    Text(text = "▶ OUVIR GRAVAÇÃO")
  }

  internal val `lambda$661135206`: @Composable RowScope.() -> Unit = {
    Text(text = "PERMITIR CÂMERA")
  }

  internal val `lambda$27326402`: @Composable RowScope.() -> Unit = {
    Text(text = "\uD83D\uDD04 TROCAR PERFIL DESTA CÂMERA")
  }

  internal val `lambda$601421843`: @Composable RowScope.() -> Unit = {
    Text(text = "ANTERIOR")
  }

  internal val `lambda$1841571594`: @Composable RowScope.() -> Unit = {
    Text(text = "PRÓXIMA")
  }

  internal val `lambda$-1086986480`: @Composable RowScope.() -> Unit = {
    Text(text = "\uD83D\uDCF3 TESTAR VIBRAÇÃO")
  }

  internal val `lambda$-736560033`: @Composable RowScope.() -> Unit = {
    Text(text = "\uD83D\uDD04 ATUALIZAR")
  }
}
