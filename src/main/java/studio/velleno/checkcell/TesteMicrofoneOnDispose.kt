/*
 * Effect cleanup that stops any active recording, releases the recorder and player held in state,
 * and deletes the recorded file.
 */
package studio.velleno.checkcell

import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import java.io.File

class TesteMicrofoneOnDispose(
    private val scope: DisposableEffectScope,
    private val gravando: MutableState<Boolean>,
    private val gravador: MutableState<MediaRecorder?>,
    private val player: MutableState<MediaPlayer?>,
    private val arquivo: File,
) : DisposableEffectResult {
    override fun dispose() {
        // stop() runs only while recording, and each step is wrapped so that one failure does not
        // skip the later releases.
        if (gravando.value) {
            runCatching { gravador.value?.stop() }
        }
        runCatching { gravador.value?.release() }
        runCatching { player.value?.release() }
        runCatching { arquivo.delete() }
    }
}
