/*
 * Three audio diagnostics. The speaker and earpiece screens share TesteSaidaAudio and differ only
 * in the routing flag passed to AudioLoopBancada.iniciar, the button content and the cleanup run
 * when the screen leaves composition. The microphone screen keeps a MediaRecorder and a
 * MediaPlayer in remembered state holders and writes to one fixed cache file. It hands those same
 * holders to its dispose cleanup. Recording needs RECORD_AUDIO, and playback is offered only after
 * a recording has stopped cleanly.
 */
package studio.velleno.checkcell

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import java.io.File

/** Speaker test: the quick test plays AudioLoopBancada on the loudspeaker until the screen closes. */
@Composable
fun TesteAltoFalante(voltar: () -> Unit) {
    TesteSaidaAudio(
        titulo = "Alto-falante",
        usarAuricular = false,
        botao = ComposableSingletonsMainActivityKt.speakerQuickTestButtonText,
        aoSair = { TesteAltoFalanteOnDispose() },
        voltar = voltar
    )
}

/** Earpiece test: the same loop, routed to the earpiece in communication mode. */
@Composable
fun TesteAuricular(voltar: () -> Unit) {
    TesteSaidaAudio(
        titulo = "Auricular",
        usarAuricular = true,
        botao = ComposableSingletonsMainActivityKt.earpieceQuickTestButtonText,
        aoSair = { TesteAuricularOnDispose() },
        voltar = voltar
    )
}

/**
 * The shared body: the button starts the loop, and the status line reports whether iniciar
 * returned true.
 */
@Composable
private fun TesteSaidaAudio(
    titulo: String,
    usarAuricular: Boolean,
    botao: @Composable RowScope.() -> Unit,
    aoSair: () -> DisposableEffectResult,
    voltar: () -> Unit,
) {
    val context = LocalContext.current
    var status by remember { mutableStateOf("Toque no botão e ouça o som.") }
    // Leaving the screen stops the loop and restores the audio mode and volume.
    DisposableEffect(Unit) { aoSair() }
    TelaDiagnostico(titulo, voltar) {
        // Every press calls iniciar again, and the status text shows only the result of the latest
        // call.
        Button(
            onClick = {
                status = if (AudioLoopBancada.iniciar(context, usarAuricular)) {
                    if (usarAuricular) "Tocando no auricular: aproxime o ouvido." else "Tocando no alto-falante."
                } else {
                    "Não foi possível iniciar o áudio."
                }
            },
            modifier = Modifier.fillMaxWidth(),
            content = botao
        )
        Text(status)
    }
}

/**
 * Microphone test: records to a cache file, then plays the recording back. RECORD_AUDIO is asked
 * for on the first recording.
 */
@Composable
fun TesteMicrofone(voltar: () -> Unit) {
    val context = LocalContext.current
    // The recording flag, recorder and player are held as MutableState objects rather than
    // delegated vars. That lets the same holders be passed to TesteMicrofoneOnDispose, which sees
    // whatever they contain when the screen is disposed.
    val gravando = remember { mutableStateOf(false) }
    val gravador = remember { mutableStateOf<MediaRecorder?>(null) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    // Every recording and every playback uses this one path in the cache directory.
    val arquivo = remember { File(context.cacheDir, "teste_microfone.m4a") }
    var temGravacao by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("Grave alguns segundos e ouça a gravação.") }
    DisposableEffect(Unit) { TesteMicrofoneOnDispose(this, gravando, gravador, player, arquivo) }

    // The platform's MediaRecorder order is kept: source, then format, then encoder and output
    // file, then prepare and start. If any step throws, the half-built recorder is released and
    // the holder cleared, so the next press starts fresh.
    fun iniciarGravacao() {
        try {
            // Any player is released first, because the new recording writes to the file that
            // player reads.
            player.value?.release()
            player.value = null
            // MediaRecorder(Context) exists from API 31; older systems only have the plain one.
            val novo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PlatformConstructors.newMediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            // The recorder is stored before it is configured, so the catch block can still release
            // it if a later setter throws.
            gravador.value = novo
            novo.setAudioSource(MediaRecorder.AudioSource.MIC)
            novo.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            novo.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            novo.setOutputFile(arquivo.absolutePath)
            novo.prepare()
            novo.start()
            gravando.value = true
            status = "Gravando... fale perto do microfone."
        } catch (_: Exception) {
            gravador.value?.release()
            gravador.value = null
            status = "Não foi possível gravar."
        }
    }

    fun pararGravacao() {
        // Does nothing when no recorder is active.
        val atual = gravador.value ?: return
        gravando.value = false
        gravador.value = null
        // stop() throws when no usable audio was captured, for example on a stop right after
        // start. That failure marks the recording as unusable and keeps playback disabled.
        temGravacao = runCatching { atual.stop() }.isSuccess
        atual.release()
        status = if (temGravacao) "Gravação pronta." else "A gravação falhou. Tente de novo."
    }

    // A grant starts recording at once, so the user doesn't have to press the button again.
    val pedirPermissao = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { concedida ->
        if (concedida) iniciarGravacao() else status = "Sem permissão para o microfone."
    }

    TelaDiagnostico("Microfone", voltar) {
        Button(
            onClick = {
                when {
                    // While recording, the same button stops. Otherwise it records straight away
                    // when RECORD_AUDIO is held, and asks for it first when it is not.
                    gravando.value -> pararGravacao()
                    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED -> iniciarGravacao()
                    else -> pedirPermissao.launch(Manifest.permission.RECORD_AUDIO)
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (gravando.value) "■ PARAR GRAVAÇÃO" else "● GRAVAR")
        }
        // Enabled only when the last recording stopped successfully and no recording is running.
        Button(
            onClick = {
                try {
                    player.value?.release()
                    // Each press releases the previous player and builds a new one from the file.
                    // prepare() here is synchronous, so a missing or broken file throws into the
                    // catch block.
                    player.value = MediaPlayer().apply {
                        setDataSource(arquivo.absolutePath)
                        prepare()
                        start()
                    }
                    status = "Reproduzindo a gravação."
                } catch (_: Exception) {
                    status = "Não foi possível reproduzir a gravação."
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = temGravacao && !gravando.value,
            content = ComposableSingletonsMainActivityKt.playRecordingButtonText
        )
        Text(status)
    }
}
