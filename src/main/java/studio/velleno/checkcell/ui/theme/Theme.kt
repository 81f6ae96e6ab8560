package studio.velleno.checkcell.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Light Material 3 theme: the login fields draw black text, which needs a light surface. */
@Composable
fun CheckCellTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Color(0xFF1565C0)),
        content = content
    )
}
