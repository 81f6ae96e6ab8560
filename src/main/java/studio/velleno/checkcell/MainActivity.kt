package studio.velleno.checkcell

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import studio.velleno.checkcell.ui.theme.CheckCellTheme
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale

class MainActivity : ComponentActivity() {
    /**
     * Permanent login confirmed by the server, or null when there is none. It is set by the
     * startup check and by LoginScreen, and cleared by account deletion.
     */
    internal var sessaoPermanente by mutableStateOf<StoredPermanentSession?>(null)
    /**
     * Starts true, so the first frame shows the spinner rather than the login screen while the
     * stored session is still being checked.
     */
    private var verificandoSessaoPermanente by mutableStateOf(true)
    /**
     * Temporary credential held in memory. The stored copy is read and written through
     * AcessoTemporario.
     */
    internal var acessoTemporario by mutableStateOf<CredencialTemporaria?>(null)
    /**
     * Starts true for the same reason as the permanent flag. It is cleared only by the job whose
     * operation number is still current.
     */
    private var verificandoAcessoTemporario by mutableStateOf(true)
    /**
     * Each temporary-access job takes the next number, and only the holder of the latest number
     * may clear verificandoAcessoTemporario. Example: a link starts op 1, then a second link
     * starts op 2 and cancels job 1. Job 1's finally sees 1 != 2 and leaves the spinner on for job
     * 2.
     */
    private var operacaoAcessoTemporario = 0
    /**
     * Cancelled before each new temporary-access job, so an older check stops at its next
     * suspension point instead of finishing its writes.
     */
    private var tarefaAcessoTemporario: Job? = null
    private var tarefaSessaoPermanente: Job? = null
    /**
     * Last route and reason pair that was logged, used to suppress duplicate route logs across
     * recompositions.
     */
    private var ultimaRotaUiDiagnosticada: String? = null
    /**
     * Identity hash of this instance in hex, so log lines from a recreated activity can be told
     * apart.
     */
    private val diagnosticInstanceId = Integer.toHexString(System.identityHashCode(this))
    /**
     * Prefixes each diagnostic with the instance id and the task id before passing it to
     * TemporaryAccessDiagnostics.log.
     */
    private fun diagnosticar(evento: String) {
        TemporaryAccessDiagnostics.log(
            "activity=$diagnosticInstanceId task=$taskId $evento"
        )
    }

    /**
     * Called during composition, which can run many times for one state, so it logs only when
     * route or reason changes. Example: loading with both checks running, then loading with only
     * the permanent check, gives two lines. Repeated frames of the second state log nothing more.
     */
    private fun diagnosticarRotaUi(rota: String, motivo: String) {
        val assinatura = "$rota:$motivo"
        if (ultimaRotaUiDiagnosticada == assinatura) return
        ultimaRotaUiDiagnosticada = assinatura
        diagnosticar("ui-route=$rota reason=$motivo")
    }

    /**
     * Created on first access and shared by the startup checks, the deep-link handling and the
     * screens it is passed to.
     */
    internal val apiClient by lazy { ApiClient() }

    /**
     * Created on first access, with this activity as its argument.
     */
    internal val sessionStore by lazy { SessionStore(this) }

    private fun processarAcessoTemporario(intent: Intent): Boolean {
        val data = intent.data ?: return false
        if (data.scheme != "checkcell" || data.host != "authorize") return false
        // singleOrNull gives null when the token parameter is missing or repeated, so
        // ?token=a&token=b is handled as no token.
        val token = data.getQueryParameters("token").singleOrNull()
        // Logs only whether a token is present, never its value.
        diagnosticar("deep-link received=true token-present=${!token.isNullOrBlank()}")
        // The link is consumed once so it is not processed again on recreation
        intent.data = null
        // Supersedes any running temporary-access job: cancel it, then take a new operation number
        // for the finally block to compare.
        tarefaAcessoTemporario?.cancel()
        val operacao = ++operacaoAcessoTemporario
        tarefaAcessoTemporario = lifecycleScope.launch {
            // Raised again because onNewIntent can arrive after an earlier check has already
            // cleared the flag.
            verificandoAcessoTemporario = true
            try {
                // Prefers the credential in memory and reads storage only when none is held, as on
                // a cold start from the link.
                val existente = acessoTemporario ?: AcessoTemporario.carregar(this@MainActivity)
                // Used only for the log line. runCatching turns any exception from reading the
                // expiry into false; the decision itself belongs to processarDeepLink.
                val dentroDaJanela = runCatching {
                    existente?.expiraEm()?.isAfter(OffsetDateTime.now()) == true
                }.getOrDefault(false)
                diagnosticar(
                    "deep-link existing-memory=${acessoTemporario != null} " +
                        "existing-found=${existente != null} within-window=$dentroDaJanela"
                )
                // processarDeepLink gets the token, which may be null, and the existing
                // credential. It returns either an active credential or a failure whose flags say
                // how to react.
                when (val resultado = AcessoTemporario.processarDeepLink(apiClient, token, existente)) {
                    is ResultadoDeepLinkTemporario.AcessoAtivo -> {
                        diagnosticar(
                            "deep-link result=active source=" +
                                if (resultado.consumiuNovoToken) "consume" else "restore"
                        )
                        // Only a newly consumed token is written to storage; a restored credential
                        // is not saved again.
                        if (resultado.consumiuNovoToken) {
                            AcessoTemporario.salvar(this@MainActivity, resultado.credential)
                        }
                        // Setting the state recomposes into the menu and restarts the expiry
                        // timer, which is keyed on expiresAt.
                        acessoTemporario = resultado.credential
                    }
                    is ResultadoDeepLinkTemporario.Falha -> {
                        diagnosticar(
                            "deep-link result=failure invalid-token=${resultado.tokenInvalido} " +
                                "discard-existing=${resultado.descartarCredencialExistente}"
                        )
                        // The existing credential is kept unless the failure asks to discard it,
                        // so a bad link alone does not end temporary access that is still held.
                        if (resultado.descartarCredencialExistente) {
                            AcessoTemporario.limpar(this@MainActivity)
                            acessoTemporario = null
                        }
                        // tokenInvalido selects the invalid-link message; every other failure
                        // shows the expired-or-already-used message.
                        Toast.makeText(
                            this@MainActivity,
                            if (resultado.tokenInvalido) {
                                "Link de autorização inválido."
                            } else {
                                "Não foi possível usar esta autorização. Ela pode ter expirado ou já ter sido utilizada."
                            },
                            Toast.LENGTH_LONG
                        ).show()
                        diagnosticar("authorization-message shown=true")
                    }
                }
            } finally {
                // Only the most recent operation may end the loading state
                if (operacao == operacaoAcessoTemporario) {
                    verificandoAcessoTemporario = false
                }
            }
        }
        return true
    }

    /**
     * Startup path when no deep link arrived. It shares the operation counter and job field with
     * processarAcessoTemporario, so either one can supersede the other.
     */
    private fun validarAcessoTemporarioSalvo() {
        tarefaAcessoTemporario?.cancel()
        val operacao = ++operacaoAcessoTemporario
        tarefaAcessoTemporario = lifecycleScope.launch {
            verificandoAcessoTemporario = true
            val credencial = AcessoTemporario.carregar(this@MainActivity)
            // The early returns clear the flag themselves because they run outside the try/finally
            // below.
            if (credencial == null) {
                acessoTemporario = null
                if (operacao == operacaoAcessoTemporario) {
                    verificandoAcessoTemporario = false
                }
                return@launch
            }
            // An expired credential is removed from storage and memory without a network call.
            // Example: expiry at 10:00 and now 10:05 makes isBefore true, so it is cleared.
            if (credencial.expiraEm().isBefore(OffsetDateTime.now())) {
                AcessoTemporario.limpar(this@MainActivity)
                acessoTemporario = null
                if (operacao == operacaoAcessoTemporario) {
                    verificandoAcessoTemporario = false
                }
                return@launch
            }
            try {
                // A false result also clears storage. An exception in the branch below clears only
                // memory, so the stored credential is tried again on the next start.
                if (AcessoTemporario.validar(apiClient, credencial)) {
                    acessoTemporario = credencial
                } else {
                    AcessoTemporario.limpar(this@MainActivity)
                    acessoTemporario = null
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                acessoTemporario = null
            } finally {
                if (operacao == operacaoAcessoTemporario) {
                    verificandoAcessoTemporario = false
                }
            }
        }
    }

    /**
     * Loads the stored permanent session, confirms it with apiClient.session, and saves it back
     * with the server's email and expiry. There is no operation counter here, unlike the
     * temporary-access path.
     */
    private fun validarSessaoPermanenteSalva() {
        tarefaSessaoPermanente?.cancel()
        tarefaSessaoPermanente = lifecycleScope.launch {
            verificandoSessaoPermanente = true
            val salva = sessionStore.loadPermanent()
            // With nothing stored, the flag is cleared directly because this return is outside the
            // try/finally.
            if (salva == null) {
                sessaoPermanente = null
                verificandoSessaoPermanente = false
                return@launch
            }
            try {
                val resposta = apiClient.session(salva.token)
                // Keeps the stored token but replaces the email and expiry with the values in the
                // response.
                val atualizada = StoredPermanentSession(salva.token, resposta.user.email, resposta.expiresAt)
                sessionStore.savePermanent(atualizada)
                sessaoPermanente = atualizada
            } catch (e: CancellationException) {
                throw e
            } catch (e: HostingerApiException) {
                // Only an unauthorized answer invalidates the stored session
                if (e.status == 401) {
                    sessionStore.clearPermanent()
                }
                // For any other status the stored session stays on disk, but the UI treats the
                // user as logged out until the next check.
                sessaoPermanente = null
            } catch (e: Exception) {
                // Any other exception also leaves storage alone and clears only the in-memory
                // session.
                sessaoPermanente = null
            } finally {
                // In finally, so the spinner ends after success, failure or cancellation.
                verificandoSessaoPermanente = false
            }
        }
    }

    /**
     * Handles a deep link delivered to the running activity. setIntent makes getIntent return it,
     * and processing it cancels any temporary-access check in progress.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        diagnosticar("lifecycle=onNewIntent deep-link=${intent.data != null}")
        setIntent(intent)
        processarAcessoTemporario(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        diagnosticar(
            "lifecycle=onCreate restored-state=${savedInstanceState != null} " +
                "deep-link=${intent.data != null}"
        )
        // Both checks start before setContent. Their flags begin true, so the first composition
        // shows the spinner.
        validarSessaoPermanenteSalva()
        // A deep link takes the place of the startup recheck of the stored temporary credential;
        // both paths read storage themselves.
        if (!processarAcessoTemporario(intent)) {
            validarAcessoTemporarioSalvo()
        }

        enableEdgeToEdge()
        setContent {
            CheckCellTheme {
                // The spinner stays until both checks have finished.
                if (verificandoAcessoTemporario || verificandoSessaoPermanente) {
                    diagnosticarRotaUi(
                        rota = "loading",
                        motivo =
                            "checking-temporary=$verificandoAcessoTemporario-" +
                                "checking-permanent=$verificandoSessaoPermanente"
                    )
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                } else {
                    // Read once into locals so every branch below sees the same pair of values
                    // during this composition.
                    val sessao = sessaoPermanente
                    val temporaria = acessoTemporario
                    // Owned by this composition and used by the logout request below.
                    val scope = rememberCoroutineScope()
                    // Keyed on expiresAt: a credential with a different expiry restarts the timer,
                    // and null cancels it. When the delay ends, storage and memory are cleared,
                    // which recomposes into the permanent-session menu or the login screen.
                    // Example: 90 minutes left waits 5,400,000 ms; an expiry already past skips
                    // the delay and clears at once.
                    LaunchedEffect(temporaria?.expiresAt) {
                        if (temporaria == null) return@LaunchedEffect
                        val restante = Duration.between(OffsetDateTime.now(), temporaria.expiraEm()).toMillis()
                        if (restante > 0) {
                            delay(restante)
                        }
                        AcessoTemporario.limpar(this@MainActivity)
                        acessoTemporario = null
                    }
                    // Either kind of access opens the menu. Temporary access wins in the logged
                    // reason and decides which settings layout is shown.
                    if (temporaria != null || sessao != null) {
                        diagnosticarRotaUi(
                            rota = "main",
                            motivo =
                                if (temporaria != null) "temporary=true" else "permanent=true"
                        )
                        // Kept as the enum name string so rememberSaveable can restore it after
                        // recreation; Tela.valueOf turns it back into a Tela.
                        var telaAtual by rememberSaveable { mutableStateOf(Tela.MENU.name) }
                        Surface(
                            modifier = Modifier.fillMaxSize(),
                            color = MaterialTheme.colorScheme.background
                        ) {
                            // MenuPrincipal reports the chosen Tela, and every test screen gets a
                            // back callback that returns to MENU.
                            when (Tela.valueOf(telaAtual)) {
                                Tela.MENU -> MenuPrincipal { telaAtual = it.name }
                                Tela.TOUCH -> TesteTouch { telaAtual = Tela.MENU.name }
                                Tela.CORES -> TesteCores { telaAtual = Tela.MENU.name }
                                Tela.ALTO_FALANTE -> TesteAltoFalante { telaAtual = Tela.MENU.name }
                                Tela.AURICULAR -> TesteAuricular { telaAtual = Tela.MENU.name }
                                Tela.MICROFONE -> TesteMicrofone { telaAtual = Tela.MENU.name }
                                Tela.CAMERAS -> TesteCameras { telaAtual = Tela.MENU.name }
                                Tela.FLASH -> TesteFlash { telaAtual = Tela.MENU.name }
                                Tela.VIBRACAO -> TesteVibracao { telaAtual = Tela.MENU.name }
                                Tela.PROXIMIDADE -> TesteProximidade { telaAtual = Tela.MENU.name }
                                Tela.SENSORES -> TesteSensores { telaAtual = Tela.MENU.name }
                                Tela.BATERIA -> TesteBateria { telaAtual = Tela.MENU.name }
                                // Needs the permanent session token. With only temporary access,
                                // this screen draws nothing.
                                Tela.AUTORIZAR_APARELHO -> {
                                    if (sessao != null) {
                                        // Keying on the email drops the screen's remembered state
                                        // when the account changes.
                                        key(sessao.email) {
                                            AutorizarAparelho(
                                                apiClient = apiClient,
                                                sessionToken = sessao.token,
                                                voltar = { telaAtual = Tela.CONFIGURACOES.name }
                                            )
                                        }
                                    }
                                }
                                Tela.CONFIGURACOES -> {
                                    // Plain remember, so the dialog and the logout-in-progress
                                    // flag reset on recreation and when this screen leaves
                                    // composition.
                                    val mostrarConfirmacao = remember { mutableStateOf(false) }
                                    val saindo = remember { mutableStateOf(false) }
                                    Column(
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .safeDrawingPadding()
                                            .padding(20.dp),
                                        verticalArrangement = Arrangement.spacedBy(16.dp)
                                    ) {
                                        Text(
                                            text = "Conta / Configurações",
                                            fontSize = 28.sp,
                                            fontWeight = FontWeight.Bold
                                        )

                                        // Temporary access shows only a countdown and a back
                                        // button; account actions appear only in the
                                        // permanent-session layout.
                                        if (temporaria != null) {
                                            Surface(
                                                modifier = Modifier.fillMaxWidth(),
                                                shape = RoundedCornerShape(18.dp),
                                                tonalElevation = 2.dp
                                            ) {
                                                Column(
                                                    modifier = Modifier.padding(18.dp),
                                                    verticalArrangement = Arrangement.spacedBy(6.dp)
                                                ) {
                                                    Text(
                                                        text = "Acesso temporário",
                                                        fontSize = 14.sp
                                                    )
                                                    // Keyed on the credential so a new credential
                                                    // restarts the count. A negative duration is clamped
                                                    // to 0.
                                                    var segundos by remember(temporaria) {
                                                        mutableLongStateOf(
                                                            Duration.between(
                                                                Instant.now(),
                                                                temporaria.expiraEm()
                                                            )
                                                                .seconds
                                                                .coerceAtLeast(0)
                                                        )
                                                    }
                                                    // Recomputes from the clock every second instead of
                                                    // counting down, so loop delays do not pile up into
                                                    // drift. The loop stops at 0, when the expiry effect
                                                    // above clears the credential.
                                                    LaunchedEffect(temporaria) {
                                                        while (segundos > 0) {
                                                            delay(1000)
                                                            segundos =
                                                                Duration.between(
                                                                    Instant.now(),
                                                                    temporaria.expiraEm()
                                                                )
                                                                    .seconds
                                                                    .coerceAtLeast(0)
                                                        }
                                                    }
                                                    // Example: 5025 s gives 1 hour, a 1425 s remainder
                                                    // giving 23 minutes, and 45 seconds, shown as
                                                    // 01:23:45.
                                                    val horas = segundos / 3600
                                                    val minutos = (segundos % 3600) / 60
                                                    val restoSegundos = segundos % 60
                                                    Text(
                                                        text =
                                                            String.format(
                                                                Locale.getDefault(),
                                                                "%02d:%02d:%02d",
                                                                horas,
                                                                minutos,
                                                                restoSegundos
                                                            ),
                                                        fontSize = 18.sp,
                                                        fontWeight = FontWeight.Medium
                                                    )
                                                }
                                            }
                                            Button(
                                                modifier = Modifier.fillMaxWidth(),
                                                onClick = { telaAtual = Tela.MENU.name }
                                            ) {
                                                Text("Voltar")
                                            }
                                        } else {
                                            Surface(
                                                modifier = Modifier.fillMaxWidth(),
                                                shape = RoundedCornerShape(18.dp),
                                                tonalElevation = 2.dp
                                            ) {
                                                Column(
                                                    modifier = Modifier.padding(18.dp),
                                                    verticalArrangement = Arrangement.spacedBy(6.dp)
                                                ) {
                                                    Text(
                                                        text = "Conta conectada",
                                                        fontSize = 14.sp
                                                    )
                                                    Text(
                                                        text = sessao?.email
                                                            ?: "E-mail não encontrado",
                                                        fontSize = 18.sp,
                                                        fontWeight = FontWeight.Medium
                                                    )
                                                }
                                            }

                                            // Opens AUTORIZAR_APARELHO, whose back callback
                                            // returns to this settings screen, not to the menu.
                                            Button(
                                                modifier = Modifier.fillMaxWidth(),
                                                onClick = { telaAtual = Tela.AUTORIZAR_APARELHO.name }
                                            ) {
                                                Text("Autorizar leitura por 2 horas")
                                            }

                                            // On deletion all stored data is cleared and the
                                            // session is dropped; with no temporary access on this
                                            // branch, that recomposes into the login screen.
                                            if (sessao != null) {
                                                ExcluirContaButton(
                                                    apiClient = apiClient,
                                                    sessionToken = sessao.token,
                                                    onDeleted = {
                                                        sessionStore.clearAll()
                                                        sessaoPermanente = null
                                                    }
                                                )
                                            }

                                            PrivacyAndSupportButton()

                                            Button(
                                                modifier = Modifier.fillMaxWidth(),
                                                onClick = { telaAtual = Tela.MENU.name }
                                            ) {
                                                Text("Voltar")
                                            }

                                            // Only opens the confirmation dialog; the logout
                                            // itself starts from the dialog's confirm button.
                                            Button(
                                                modifier = Modifier.fillMaxWidth(),
                                                onClick = { mostrarConfirmacao.value = true },
                                                colors =
                                                    ButtonDefaults.buttonColors(
                                                        containerColor = Color(0xFFB3261E)
                                                    ),
                                                content = ComposableSingletonsMainActivityKt.logoutButtonText
                                            )

                                            // The saindo flag stops a second logout launch while
                                            // one is still running. sairDaConta receives the
                                            // session, this activity and both state holders.
                                            if (mostrarConfirmacao.value) {
                                                AlertDialog(
                                                    onDismissRequest = {
                                                        mostrarConfirmacao.value = false
                                                    },
                                                    title = ComposableSingletonsMainActivityKt.logoutDialogTitle,
                                                    text = ComposableSingletonsMainActivityKt.logoutDialogText,
                                                    confirmButton = {
                                                        TextButton(
                                                            onClick = {
                                                                if (!saindo.value) {
                                                                    // The server logout runs first; on
                                                                    // success the stored session is
                                                                    // cleared and the UI returns to login.
                                                                    scope.launch {
                                                                        sairDaConta(sessao, this@MainActivity, saindo, mostrarConfirmacao)
                                                                    }
                                                                }
                                                            },
                                                            content = ComposableSingletonsMainActivityKt.logoutConfirmButtonText
                                                        )
                                                    },
                                                    dismissButton = {
                                                        TextButton(
                                                            onClick = {
                                                                mostrarConfirmacao.value = false
                                                            },
                                                            content = ComposableSingletonsMainActivityKt.logoutCancelButtonText
                                                        )
                                                    }
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Neither kind of access is active. A successful login is saved and set as
                        // the permanent session, which switches to the menu on recomposition.
                        diagnosticarRotaUi("login", "temporary=false-permanent=false")
                        LoginScreen(
                            apiClient = apiClient,
                            onAuthenticated = { sessao ->
                                sessionStore.savePermanent(sessao)
                                sessaoPermanente = sessao
                            }
                        )
                    }
                }
            }
        }
    }

}
