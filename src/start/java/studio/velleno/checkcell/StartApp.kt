// The start, not a test: runs MainActivity under Robolectric (standing in for Android, the host)
// against the backend stand-in in stubs/, lets it settle and writes target/checkcell-start.png.
// README: mvn -B -Pstand-in test -Dtest=StartApp [-Dcheckcell.link=checkcell://authorize?token=...]
package studio.velleno.checkcell

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // A stand-in already running on the port (started on its own, as the README shows) is used
        // as it is, so a link can carry a token made there.
        runCatching { Backend.servidor }
        val link = System.getProperty("checkcell.link")?.takeIf { it.isNotBlank() }
        println("Check Cell: launched with link ${link ?: "(none)"}")
        val cenario = abrirApp(link)
        // Settled once the start's loader is gone.
        compose.esperar(20_000) {
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
                .fetchSemanticsNodes().isEmpty()
        }
        compose.waitForIdle()
        cenario.onActivity { activity ->
            val decor = activity.window.decorView
            val imagem = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(imagem))
            val arquivo = File("target/checkcell-start.png")
            arquivo.outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Check Cell: screen written to ${arquivo.absolutePath}")
        }
    }
}
