/*
 * Turns a per-item content-type function into the index-based form by fetching the item at the
 * given index and applying the function to it.
 */
package studio.velleno.checkcell

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

class MenuPrincipalItemsContentTypeLookup(
    private val contentType: Function1<Pair<Triple<String, ImageVector, Color>, () -> Unit>, Any?>,
    private val items: List<Pair<Triple<String, ImageVector, Color>, () -> Unit>>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? =
        contentType.invoke(items[p1])
}
