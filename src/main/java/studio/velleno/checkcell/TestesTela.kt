/*
 * Screen-level diagnostics, plus the frame the other diagnostic screens share. TelaDiagnostico
 * gives a scrolling column with the title, the caller's content and a back button, and sends the
 * system back action to the same voltar callback. The touch test hides the system bars while it is
 * composed and maps every pointer position to a cell in an 8 by 14 grid. It keeps the touched
 * cells in a state map that its Canvas redraws. The colour test steps through a fixed list of
 * solid colours on each tap, and both full-screen tests install their own BackHandler.
 */
package studio.velleno.checkcell

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Layout shared by the diagnostic screens: title, the screen's content and Voltar at the end.
 * The system back gesture leaves the screen the same way.
 */
@Composable
internal fun TelaDiagnostico(titulo: String, voltar: () -> Unit, conteudo: @Composable ColumnScope.() -> Unit) {
    BackHandler(onBack = voltar)
    // verticalScroll lets long content, such as the full sensor list, scroll. Voltar comes after
    // the content, so on long screens it sits below the fold.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(text = titulo, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        conteudo()
        Button(
            onClick = voltar,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsMainActivityKt.diagnosticBackButtonText
        )
    }
}

/**
 * 8 columns by 14 rows gives 112 cells, the total shown in the counter.
 */
private const val TOUCH_COLUNAS = 8
private const val TOUCH_LINHAS = 14

/**
 * Full-screen touch test with the system bars hidden: the screen is split into cells that turn
 * green once a finger passes over them, so a dead area of the panel stays grey.
 */
@Composable
fun TesteTouch(voltar: () -> Unit) {
    val activity = LocalActivity.current
    // Keyed on the activity: the bars are hidden on entry, and the effect's cleanup runs when the
    // screen leaves or the activity changes.
    DisposableEffect(activity) {
        activity?.let {
            WindowCompat.getInsetsController(it.window, it.window.decorView).apply {
                // With the bars hidden, a swipe from the edge brings them back only briefly, so
                // the test keeps the whole screen.
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.systemBars())
            }
        }
        TesteTouchOnDispose(activity)
    }
    BackHandler(onBack = voltar)
    // Keys are cell indices (row * 8 + column), and only true is ever stored, so the map's size is
    // the number of distinct cells touched.
    val tocadas = remember { mutableStateMapOf<Int, Boolean>() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) {
                // Every change in every event is checked, so moves and extra fingers count as well
                // as the first touch. The loop runs for as long as the modifier stays attached.
                awaitPointerEventScope {
                    while (true) {
                        // Example on a 1080 by 2340 px box: x 500 gives 500 / 1080 * 8 = 3.7, so
                        // column 3, and y 2000 gives 2000 / 2340 * 14 = 11.97, so row 11. The cell
                        // is 11 * 8 + 3 = 91.
                        awaitPointerEvent().changes.forEach { toque ->
                            val coluna = (toque.position.x / size.width * TOUCH_COLUNAS).toInt()
                            val linha = (toque.position.y / size.height * TOUCH_LINHAS).toInt()
                            // A position at the right or bottom edge gives index 8 or 14, and one
                            // far enough left or above truncates to -1 or less; the check drops
                            // both.
                            if (coluna in 0 until TOUCH_COLUNAS && linha in 0 until TOUCH_LINHAS) {
                                tocadas[linha * TOUCH_COLUNAS + coluna] = true
                            }
                        }
                    }
                }
            }
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Each cell is drawn 1 px in from its corner and 2 px smaller each way, which leaves a
            // 2 px black gap between neighbours.
            val largura = size.width / TOUCH_COLUNAS
            val altura = size.height / TOUCH_LINHAS
            for (celula in 0 until TOUCH_COLUNAS * TOUCH_LINHAS) {
                // celula % 8 is the column and celula / 8 the row, the inverse of the index built
                // in the pointer handler.
                drawRect(
                    color = if (tocadas[celula] == true) Color(0xFF2E7D32) else Color(0xFF424242),
                    topLeft = Offset(celula % TOUCH_COLUNAS * largura + 1f, celula / TOUCH_COLUNAS * altura + 1f),
                    size = Size(largura - 2f, altura - 2f)
                )
            }
        }
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Counts cells touched so far against all 112.
            Text(
                text = "${tocadas.size} / ${TOUCH_COLUNAS * TOUCH_LINHAS}",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Button(onClick = voltar, content = ComposableSingletonsMainActivityKt.touchBackButtonText)
        }
    }
}

/**
 * List order is the test sequence. TesteCores picks black text only for White and Green, so every
 * other entry gets white text.
 */
private val CORES_TESTE = listOf(
    Color.Red to "Vermelho",
    Color.Green to "Verde",
    Color.Blue to "Azul",
    Color.White to "Branco",
    Color.Black to "Preto",
    Color.Gray to "Cinza",
)

/**
 * Solid full-screen colours, one after another: a tap moves to the next, so stuck or dead pixels
 * stand out against each one.
 */
@Composable
fun TesteCores(voltar: () -> Unit) {
    BackHandler(onBack = voltar)
    var indice by remember { mutableIntStateOf(0) }
    val (cor, nome) = CORES_TESTE[indice]
    // Dark text on the light colours and white on the dark ones, so the hint stays readable.
    val corTexto = if (cor == Color.White || cor == Color.Green) Color.Black else Color.White
    // Any tap advances, and the modulo wraps the sixth colour back to red.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(cor)
            .clickable { indice = (indice + 1) % CORES_TESTE.size }
    ) {
        // Only the text block takes safeDrawingPadding, so the test colour still fills the area
        // behind the bars and cutouts.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .safeDrawingPadding()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Shows for example "Verde · 2 de 6".
            Text(text = "$nome · ${indice + 1} de ${CORES_TESTE.size}", color = corTexto)
            Text(text = "Toque na tela para a próxima cor", color = corTexto, fontSize = 12.sp)
            Button(onClick = voltar, content = ComposableSingletonsMainActivityKt.colorsBackButtonText)
        }
    }
}
