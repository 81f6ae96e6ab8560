/*
 * Renders one cell of the main menu grid: it takes the item at index, unpacks its title, icon,
 * color and click action, and passes them to DiagnosticCard; an index outside items throws.
 */
package studio.velleno.checkcell

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

@Composable
fun LazyGridItemScope.MenuPrincipalItemsContent(
    items: List<Pair<Triple<String, ImageVector, Color>, () -> Unit>>,
    index: Int,
) {
    val (content, onClick) = items[index]
    val (title, icon, color) = content
    DiagnosticCard(
        title = title,
        icon = icon,
        color = color,
        onClick = onClick
    )
}
