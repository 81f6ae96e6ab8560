package studio.velleno.checkcell

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.URI
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.BackendStandIn

/** Test support: the backend stand-in from stubs/ on the loopback port that the build names. */
object Backend {
    val emails = CopyOnWriteArrayList<String>()

    /** How far the stand-in's clock runs ahead of the real one. */
    @Volatile
    var avanco: Duration = Duration.ZERO
    private val contador = AtomicInteger()

    val servidor: BackendStandIn by lazy {
        val url = BuildConfig.CHECKCELL_API_BASE_URL
        check(url.startsWith("http://127.0.0.1:")) { "Build with -Pstand-in: tests only talk to the stand-in on loopback, not $url" }
        BackendStandIn(URI(url).port, { emails += it; println(it) }) { Instant.now().plus(avanco) }.start()
    }

    /** One client for all tests, as the app keeps one; it is made once the stand-in is up. */
    private val cliente: ApiClient by lazy {
        servidor
        ApiClient()
    }

    fun api(): ApiClient = cliente

    fun novoEmail() = "tecnico${contador.incrementAndGet()}-${System.nanoTime()}@teste.example"

    /** The token in the last e-mail "sent" to [email]. */
    fun token(email: String) = emails.last { it.contains(email) }.substringAfter("token: ")

    /** A confirmed account, made through ApiClient like the app would. */
    fun contaConfirmada(senha: String = "senha-forte-1"): String = runBlocking {
        val email = novoEmail()
        api().register(email, senha)
        api().verifyEmail(token(email))
        email
    }

    /** A confirmed account with its session stored, as after a login in an earlier run. */
    fun sessaoSalva(): StoredPermanentSession = runBlocking {
        val email = contaConfirmada()
        val resposta = api().login(email, "senha-forte-1")
        StoredPermanentSession(resposta.token, resposta.user.email, resposta.expiresAt).also {
            SessionStore(ApplicationProvider.getApplicationContext()).savePermanent(it)
        }
    }
}

/** Starts MainActivity the way the launcher does, or with a link as the intent's data. */
fun abrirApp(link: String? = null): ActivityScenario<MainActivity> {
    val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
    if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
    return ActivityScenario.launch(intent)
}

/**
 * Waits until [condicao] holds. Each check first runs what is queued on the main looper: a result
 * that comes back through lifecycleScope (the start's checks, a link) can be left there, and
 * waitUntil alone does not always run it.
 */
fun ComposeTestRule.esperar(limite: Long = 10_000, condicao: () -> Boolean) =
    waitUntil(limite) {
        shadowOf(Looper.getMainLooper()).idle()
        condicao()
    }

fun ComposeTestRule.esperarTexto(texto: String, substring: Boolean = false) =
    esperar { onAllNodesWithText(texto, substring = substring).fetchSemanticsNodes().isNotEmpty() }
