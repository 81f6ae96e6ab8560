/*
 * Turns a per-item span function into the index-based form a lazy grid uses: it passes the grid
 * span scope through unchanged and replaces the index with the item at that position.
 */
package studio.velleno.checkcell

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

class MenuPrincipalItemsSpanLookup(
    private val span: Function2<LazyGridItemSpanScope, Pair<Triple<String, ImageVector, Color>, () -> Unit>, GridItemSpan>,
    private val items: List<Pair<Triple<String, ImageVector, Color>, () -> Unit>>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan =
        span.invoke(p1, items[p2])
}
