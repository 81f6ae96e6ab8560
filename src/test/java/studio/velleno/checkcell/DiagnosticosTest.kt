/*
 * Opens each hardware diagnostic screen from the menu and checks it against Robolectric shadows
 * that stand in for cameras, sensors, audio, the vibrator and the battery. abrirMenu stores a
 * session so the app opens on the menu, with the "Bateria" card showing it is ready. abrirTeste
 * opens one card, and voltar goes back and waits for the menu again. Device state such as cameras,
 * permissions, sensors, volumes and the sticky battery intent is set before a screen opens. Checks
 * made after leaving a screen confirm that the screen put the state back.
 */
package studio.velleno.checkcell

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Looper
import android.os.Vibrator
import android.view.WindowInsets
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DiagnosticosTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Unlike the other managers this one is not forced non-null, since only shadowOf and the
     * camera calls use it.
     */
    private val cameraManager get() = context.getSystemService(CameraManager::class.java)
    private val sensorManager get() = context.getSystemService(SensorManager::class.java)!!
    private val audioManager get() = context.getSystemService(AudioManager::class.java)!!

    private fun abrirMenu(): ActivityScenario<MainActivity> {
        Backend.sessaoSalva()
        return abrirApp().also { compose.esperarTexto("Bateria") }
    }

    private fun abrirTeste(cartao: String): ActivityScenario<MainActivity> =
        abrirMenu().also {
            compose.onNodeWithText(cartao).performClick()
            compose.waitForIdle()
        }

    /**
     * Scrolls first because a button can sit below the visible part of a long screen.
     */
    private fun clicar(texto: String) = compose.onNodeWithText(texto).performScrollTo().performClick()

    /**
     * Touch and Cores label their button "VOLTAR", and the other screens use the default "Voltar".
     */
    private fun voltar(texto: String = "Voltar") {
        compose.onNodeWithText(texto).performClick()
        compose.esperarTexto("Bateria")
    }

    /** A camera module for ShadowCameraManager, as a real HAL describes it. */
    private fun camera(id: String, lado: Int, flash: Boolean = false) {
        // Empty capabilities and a single 4.2 focal length, which the camera screen then shows as
        // "4.2 mm".
        val caracteristicas = ShadowCameraCharacteristics.newCameraCharacteristics()
        val sombra = Shadow.extract<ShadowCameraCharacteristics>(caracteristicas)
        sombra.set(CameraCharacteristics.LENS_FACING, lado)
        sombra.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
        sombra.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf())
        sombra.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4.2f))
        shadowOf(cameraManager).addCamera(id, caracteristicas)
    }

    /** A back and a front camera, with the camera permission granted. */
    private fun traseiraEFrontalPermitidas() {
        // The ids "0" and "1" are the ones the camera tests use later, for example "Câmera lógica
        // 1".
        camera("0", CameraCharacteristics.LENS_FACING_BACK)
        camera("1", CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
    }

    @Test
    fun menuAbreCadaTesteEVoltarRetorna() {
        abrirMenu()
        // Each triple holds a card, a text that only its screen shows, and that screen's back
        // label. With no cameras, sensors or permission set, the markers are the empty-device
        // texts, such as no flash, no proximity sensor, 0 sensors and the camera permission
        // request.
        listOf(
            Triple("Touch", "0 / 112", "VOLTAR"),
            Triple("Cores", "Vermelho · 1 de 6", "VOLTAR"),
            Triple("Alto-falante", "\uD83D\uDD0A TESTE RÁPIDO", "Voltar"),
            Triple("Auricular", "☎\uFE0F TESTE RÁPIDO", "Voltar"),
            Triple("Microfone", "● GRAVAR", "Voltar"),
            Triple("Câmeras", "PERMITIR CÂMERA", "Voltar"),
            Triple("Flash", "Este aparelho não tem flash.", "Voltar"),
            Triple("Vibração", "\uD83D\uDCF3 TESTAR VIBRAÇÃO", "Voltar"),
            Triple("Proximidade", "Sensor de proximidade não encontrado.", "Voltar"),
            Triple("Sensores", "0 sensores encontrados", "Voltar"),
            Triple("Bateria", "\uD83D\uDD04 ATUALIZAR", "Voltar"),
        ).forEach { (cartao, marca, botaoVoltar) ->
            compose.onNodeWithText(cartao).performClick()
            // assertExists right after the click relies on the screen drawing its marker at once,
            // with no loading step.
            compose.onNodeWithText(marca).assertExists()
            voltar(botaoVoltar)
        }
        compose.onNodeWithContentDescription("Conta e configurações").performClick()
        compose.onNodeWithText("Conta / Configurações").assertExists()
        voltar()
    }

    @Test
    fun touchEscondeAsBarrasMarcaOsToquesEDevolveAsBarras() {
        val cenario = abrirTeste("Touch")
        fun barrasVisiveis(): Boolean {
            var visiveis = true
            // Nonzero when the requested visible types include any system bar, so false means the
            // screen asked to hide them.
            cenario.onActivity { visiveis = it.window.insetsController!!.requestedVisibleTypes and WindowInsets.Type.systemBars() != 0 }
            return visiveis
        }
        assertFalse(barrasVisiveis())
        // A swipe from corner to corner marks touches, so the counter leaves its starting text.
        compose.onRoot().performTouchInput { swipe(topLeft, bottomRight) }
        compose.onNodeWithText("0 / 112").assertDoesNotExist()
        voltar("VOLTAR")
        assertTrue(barrasVisiveis())
    }

    @Test
    fun altoFalanteEAuricularTocamERestauramOAudio() {
        // Sets known values before the test so the restored mode and volumes can be compared
        // afterwards.
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0)
        abrirTeste("Alto-falante")
        clicar("\uD83D\uDD0A TESTE RÁPIDO")
        compose.onNodeWithText("Tocando no alto-falante.").assertExists()
        val maximoMusica = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The screen raises music to 85% of the maximum, rounded down, so a maximum of 15 gives
        // 12.
        assertEquals((maximoMusica * 0.85).toInt(), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
        voltar()
        // Leaving must put back the music volume set before the test.
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))

        compose.onNodeWithText("Auricular").performClick()
        clicar("☎\uFE0F TESTE RÁPIDO")
        compose.onNodeWithText("Tocando no auricular: aproxime o ouvido.").assertExists()
        // The earpiece test switches to communication mode, and going back must restore normal
        // mode and the call volume.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
        voltar()
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
        assertEquals(2, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
    }

    @Test
    fun microfoneGravaEReproduzComAPermissao() {
        // Without this grant the screen would ask for microphone permission instead of recording.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val arquivo = File(context.cacheDir, "teste_microfone.m4a")
        // ShadowMediaPlayer plays only sources that have registered media info, so the recording's
        // path gets a duration of 2,000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(arquivo.absolutePath), ShadowMediaPlayer.MediaInfo(2_000, 0))
        abrirTeste("Microfone")
        clicar("● GRAVAR")
        compose.onNodeWithText("Gravando... fale perto do microfone.").assertExists()
        clicar("■ PARAR GRAVAÇÃO")
        compose.onNodeWithText("Gravação pronta.").assertExists()
        clicar("▶ OUVIR GRAVAÇÃO")
        compose.onNodeWithText("Reproduzindo a gravação.").assertExists()
    }

    @Test
    fun camerasListaOsModulosEAlternaEntreEles() {
        traseiraEFrontalPermitidas()
        abrirTeste("Câmeras")
        compose.onNodeWithText("Módulo 1 de 2: Traseira · 4.2 mm").assertExists()
        clicar("PRÓXIMA")
        compose.onNodeWithText("Módulo 2 de 2: Frontal · 4.2 mm").assertExists()
        compose.onNodeWithText("Câmera lógica 1").assertExists()
        clicar("ANTERIOR")
        compose.onNodeWithText("Módulo 1 de 2: Traseira · 4.2 mm").assertExists()
    }

    @Test
    fun cameraAbertaDepoisDeFecharOuTrocarNaoFicaComAPrevia() {
        traseiraEFrontalPermitidas()
        val status = mutableListOf<String>()
        // Drives the preview view outside the activity, collecting every status text it reports.
        val previa = CameraPreviewView(context) { status += it }
        val textura = SurfaceTexture(false)
        previa.setSurfaceTexture(textura)
        fun imagensAtivas(): Int {
            // Runs the queued main-looper callbacks so camera-open results are counted.
            shadowOf(Looper.getMainLooper()).idle()
            return status.count { it == "✅ IMAGEM ATIVA" }
        }
        // Switched to another camera before the first one opened: only the second shows.
        previa.abrirCamera("0", null)
        previa.abrirCamera("1", null)
        assertEquals(1, imagensAtivas())
        // Closed before the camera opened: the late camera shows nothing.
        previa.abrirCamera("0", null)
        previa.onSurfaceTextureDestroyed(textura)
        // Still one, so the camera that opened late reported no image.
        assertEquals(1, imagensAtivas())
    }

    @Test
    fun flashLigaDesligaEApagaAoSair() {
        // Only a module with flash turns on the flash screen's controls.
        camera("0", CameraCharacteristics.LENS_FACING_BACK, flash = true)
        abrirTeste("Flash")
        clicar("LIGAR FLASH")
        assertTrue(shadowOf(cameraManager).getTorchMode("0"))
        clicar("DESLIGAR FLASH")
        assertFalse(shadowOf(cameraManager).getTorchMode("0"))
        // The flash is left on to check that leaving the screen turns it off.
        clicar("LIGAR FLASH")
        voltar()
        assertFalse(shadowOf(cameraManager).getTorchMode("0"))
    }

    @Test
    fun vibracaoAcionaOVibrador() {
        abrirTeste("Vibração")
        clicar("\uD83D\uDCF3 TESTAR VIBRAÇÃO")
        assertTrue(shadowOf(context.getSystemService(Vibrator::class.java)).isVibrating)
    }

    @Test
    fun proximidadeMostraALeituraESaiDoSensorAoVoltar() {
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
        shadowOf(sensorManager).addSensor(sensor)
        abrirTeste("Proximidade")
        // A 3 cm reading sent to every registered listener must reach the screen's text.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(3f)).build())
        compose.esperarTexto("Distância: 3.0 cm")
        voltar()
        // No listeners remain, so the screen unregistered from the sensor when it closed.
        assertTrue(shadowOf(sensorManager).listeners.isEmpty())
    }

    @Test
    fun sensoresListaOsSensoresDoAparelho() {
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        abrirTeste("Sensores")
        // The count matches the two sensors added to the shadow.
        compose.onNodeWithText("2 sensores encontrados").assertExists()
    }

    @Test
    fun bateriaMostraOsValoresEAtualiza() {
        // A sticky broadcast, so whoever reads ACTION_BATTERY_CHANGED later gets the latest
        // values. Temperature is given in tenths of a degree (315 shows as 31.5 °C) and voltage in
        // millivolts.
        fun bateria(nivel: Int) = context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, nivel)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4012)
        )
        bateria(42)
        abrirTeste("Bateria")
        listOf("Nível: 42%", "Estado: Carregando", "Saúde: Boa", "Temperatura: 31.5 °C", "Tensão: 4012 mV")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // The new level shows only after ATUALIZAR reads the sticky intent again.
        bateria(80)
        clicar("\uD83D\uDD04 ATUALIZAR")
        compose.onNodeWithText("Nível: 80%").assertExists()
    }
}
