/*
 * Plays a synthesized four-second loop either through the voice-call stream in communication mode
 * (earpiece) or through the media stream in normal mode, and puts the device's audio mode and
 * stream volume back afterwards. iniciar calls parar first, records the current mode and volume,
 * raises the volume, picks the routing and builds a 16-bit mono AudioTrack. A background thread
 * then writes the same sample buffer repeatedly until the volatile ativo flag goes false. parar
 * clears that flag, releases the track and restores the saved settings. Both entry points are
 * synchronized on the object; the playback thread only reads the flag.
 */
package studio.velleno.checkcell

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import kotlin.math.exp
import kotlin.math.sin

object AudioLoopBancada {
    private const val SAMPLE_RATE = 44_100

    /**
     * The playback thread reads this outside the object's lock, so it must be volatile for parar's
     * write to be seen.
     */
    @Volatile
    private var ativo = false

    private var track: AudioTrack? = null
    private var thread: Thread? = null
    private var audioManager: AudioManager? = null
    /**
     * modoAnterior, volumeAnterior and streamAtual are saved by iniciar and read back by
     * restaurarAudio; streamAtual decides which stream's volume is restored.
     */
    private var modoAnterior: Int = AudioManager.MODE_NORMAL
    private var volumeAnterior = 0
    private var streamAtual = AudioManager.STREAM_MUSIC

    @Synchronized
    fun iniciar(context: Context, usarAuricular: Boolean): Boolean {
        // Stopping first restores any earlier session's mode and volume, so the values captured
        // below are the originals and not the already raised ones.
        parar()
        val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager = manager
        modoAnterior = manager.mode
        streamAtual = if (usarAuricular) {
            AudioManager.STREAM_VOICE_CALL
        } else {
            AudioManager.STREAM_MUSIC
        }
        volumeAnterior = manager.getStreamVolume(streamAtual)
        val volumeMaximo = manager.getStreamMaxVolume(streamAtual)
        val percentual = if (usarAuricular) 0.50 else 0.85
        // Example: a maximum of 15 on the earpiece gives 15 × 0.50 = 7.5, stored as 7;
        // coerceAtLeast(1) keeps a maximum of 1 from rounding down to 0.
        manager.setStreamVolume(streamAtual, (volumeMaximo * percentual).toInt().coerceAtLeast(1), 0)
        if (usarAuricular) {
            manager.mode = AudioManager.MODE_IN_COMMUNICATION
            // Choosing a communication device needs API 31 or later; earlier versions rely only on
            // the mode set above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val endereco = manager.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                // If no built-in earpiece is listed, no device is selected.
                if (endereco != null) manager.setCommunicationDevice(endereco)
            }
        } else {
            manager.mode = AudioManager.MODE_NORMAL
        }
        // The loop is generated once and the same array is rewritten on every pass.
        val amostras = gerarAudioLoop(SAMPLE_RATE, usarAuricular)
        val atributos = AudioAttributes.Builder()
            .setUsage(if (usarAuricular) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        val formato = AudioFormat.Builder()
            .setSampleRate(SAMPLE_RATE)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build()
        return try {
            // getMinBufferSize returns a negative error code on failure, so maxOf still yields a
            // buffer of at least 16,384 bytes.
            val minimo = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            val novaTrack = AudioTrack.Builder()
                .setAudioAttributes(atributos)
                .setAudioFormat(formato)
                .setBufferSizeInBytes(maxOf(minimo, 16_384))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            // The track and flag are published before the thread starts, so a parar call made from
            // now on finds the track and stops the loop.
            track = novaTrack
            ativo = true
            thread = Thread {
                try {
                    novaTrack.play()
                    while (ativo) {
                        // Stream-mode write blocks until the whole four-second buffer is queued,
                        // so ativo is only rechecked between passes. A write failing after release
                        // returns an error code, which ends the thread quietly.
                        if (novaTrack.write(amostras, 0, amostras.size) < 0) break
                    }
                } catch (_: Exception) {
                }
            }
            thread?.start()
            true
        } catch (_: Exception) {
            ativo = false
            restaurarAudio()
            false
        }
    }

    @Synchronized
    fun parar() {
        ativo = false
        // The field is cleared before release, so a second parar finds nothing to release.
        val atual = track
        track = null
        atual?.let {
            // Each call is wrapped separately, so a failing pause or stop still lets release and
            // the audio restore run.
            runCatching { it.pause() }
            runCatching { it.flush() }
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        // The thread is not joined; it ends after its current write returns or fails.
        thread = null
        restaurarAudio()
    }

    private fun restaurarAudio() {
        // audioManager is null when nothing was started or the settings were already restored, so
        // repeated calls do nothing.
        val manager = audioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { manager.clearCommunicationDevice() }
        }
        runCatching { manager.setStreamVolume(streamAtual, volumeAnterior, 0) }
        manager.mode = modoAnterior
        // Clearing the manager keeps a later parar from restoring stale values.
        audioManager = null
    }

    // Four-second loop: decaying pulse, eight-note melody and a short click at the start of each note.
    private fun gerarAudioLoop(sampleRate: Int, usarAuricular: Boolean): ShortArray {
        val duracaoSegundos = 4.0
        // 44,100 × 4 = 176,400 mono samples.
        val total = (sampleRate * duracaoSegundos).toInt()
        val saida = ShortArray(total)
        val intervaloNota = 0.5
        val notas = doubleArrayOf(440.0, 523.25, 659.25, 523.25, 392.0, 493.88, 587.33, 493.88)
        for (indice in saida.indices) {
            val tempo = indice / sampleRate.toDouble()
            // Example: tempo 1.3 s gives fase 0.3 and index 1.3 / 0.5 = 2, so the note is 659.25
            // Hz.
            val fase = tempo % intervaloNota
            val nota = notas[(tempo / intervaloNota).toInt() % notas.size]
            // The envelope falls from 1 at the start of each note to about 0.0067 at 0.5 s.
            val envelope = exp(-10.0 * fase)
            val baixo = sin(2.0 * Math.PI * (if (usarAuricular) 280.0 else 120.0) * tempo) *
                envelope * if (usarAuricular) 0.12 else 0.50
            val melodia = sin(2.0 * Math.PI * nota * tempo) *
                if (usarAuricular) 0.12 else 0.20
            // The click lasts only the first 80 ms of each note and decays to about 0.09 of its
            // start by then.
            val clique = if (fase < 0.08) {
                sin(2.0 * Math.PI * 1_800.0 * tempo) * exp(-30.0 * fase) * 0.07
            } else {
                0.0
            }
            // The peak sum is at most 0.50 + 0.20 + 0.07 = 0.77 on the speaker and 0.31 on the
            // earpiece, both inside the ±0.88 clamp.
            val amostra = (baixo + melodia + clique).coerceIn(-0.88, 0.88)
            // Scales to signed 16-bit; for example, 0.77 × 32,767 ≈ 25,230.
            saida[indice] = (amostra * Short.MAX_VALUE).toInt().toShort()
        }
        return saida
    }
}
