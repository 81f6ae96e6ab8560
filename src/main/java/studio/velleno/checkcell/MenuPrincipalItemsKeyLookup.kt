/*
 * Turns a per-item key function into an index-based one: it looks up the item at the given index
 * and passes it to the key function.
 */
package studio.velleno.checkcell

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

class MenuPrincipalItemsKeyLookup(
    private val key: Function1<Pair<Triple<String, ImageVector, Color>, () -> Unit>, Any>,
    private val items: List<Pair<Triple<String, ImageVector, Color>, () -> Unit>>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any =
        key.invoke(items[p1])
}
