/*
 * Draws the app's home screen: a header row with the app name and a settings button, above a
 * two-column grid of coloured cards, one card per diagnostic. The screen keeps no state of its
 * own, and every navigation goes through the abrir callback with a Tela value. Each menu entry
 * pairs a title, icon and colour with a lambda that calls abrir for its screen. DiagnosticCard
 * draws one card from those same four values: a title, an icon, a colour and a click action.
 */
package studio.velleno.checkcell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Main menu: one card per diagnostic screen, and the settings icon that leads to the account.
 */
@Composable
fun MenuPrincipal(abrir: (Tela) -> Unit) {
    // Eleven entries, each a Triple of label, icon and card colour paired with its click action.
    // List order is card order, filled left to right across two columns, so the eleventh card,
    // Bateria, sits alone in a sixth row. The list is built anew on every recomposition.
    val items: List<Pair<Triple<String, ImageVector, Color>, () -> Unit>> = listOf(
        Triple("Touch", Icons.Filled.TouchApp, Color(0xFF1565C0)) to { abrir(Tela.TOUCH) },
        Triple("Cores", Icons.Filled.Palette, Color(0xFF6A1B9A)) to { abrir(Tela.CORES) },
        Triple("Alto-falante", Icons.AutoMirrored.Filled.VolumeUp, Color(0xFF2E7D32)) to { abrir(Tela.ALTO_FALANTE) },
        Triple("Auricular", Icons.Filled.PhoneInTalk, Color(0xFF00695C)) to { abrir(Tela.AURICULAR) },
        Triple("Microfone", Icons.Filled.Mic, Color(0xFFC62828)) to { abrir(Tela.MICROFONE) },
        Triple("Câmeras", Icons.Filled.PhotoCamera, Color(0xFF37474F)) to { abrir(Tela.CAMERAS) },
        Triple("Flash", Icons.Filled.FlashlightOn, Color(0xFFE65100)) to { abrir(Tela.FLASH) },
        Triple("Vibração", Icons.Filled.Vibration, Color(0xFF4527A0)) to { abrir(Tela.VIBRACAO) },
        Triple("Proximidade", Icons.Filled.Sensors, Color(0xFF00838F)) to { abrir(Tela.PROXIMIDADE) },
        Triple("Sensores", Icons.Filled.Explore, Color(0xFF5D4037)) to { abrir(Tela.SENSORES) },
        Triple("Bateria", Icons.Filled.BatteryFull, Color(0xFF558B2F)) to { abrir(Tela.BATERIA) },
    )
    // safeDrawingPadding comes before padding, so the system-bar and cutout insets are applied
    // first and the 16 dp margin is added inside them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all the width the settings button leaves, which pushes
            // the button to the right edge of the row.
            Text(
                text = "Check Cell",
                modifier = Modifier.weight(1f),
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
            // The grid has no card for settings; this button is the only way to
            // Tela.CONFIGURACOES.
            IconButton(
                onClick = { abrir(Tela.CONFIGURACOES) },
                content = ComposableSingletonsMainActivityKt.settingsIcon
            )
        }
        // The column count is fixed at two whatever the screen width. The grid is lazy and scrolls
        // by itself, since the surrounding Column is not scrollable.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The key selector reads each entry's title, so titles must stay distinct, because a
            // lazy grid rejects duplicate keys. Every card spans exactly one column.
            items(
                count = items.size,
                key = MenuPrincipalItemsKeyLookup({ it.first.first }, items),
                span = MenuPrincipalItemsSpanLookup({ _, _ -> GridItemSpan(1) }, items),
                contentType = MenuPrincipalItemsContentTypeLookup(MenuPrincipalItemsDefaultKey, items)
            ) { index ->
                MenuPrincipalItemsContent(items, index)
            }
        }
    }
}

/** A coloured card with the diagnostic's icon and name; white on the card's colour. */
@Composable
fun DiagnosticCard(title: String, icon: ImageVector, color: Color, onClick: () -> Unit) {
    // Passing onClick to Card makes the whole card the touch target. White contentColor becomes
    // the default tint for the icon and the text inside.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = color, contentColor = Color.White)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 20.dp, horizontal = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The title below already names the card, so the icon carries no description of its
            // own.
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(36.dp))
            Text(text = title, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        }
    }
}
