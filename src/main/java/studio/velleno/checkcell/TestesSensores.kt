/*
 * Five hardware diagnostics, each a composable placed inside TelaDiagnostico. The flash and
 * proximity screens tie their system resource to a DisposableEffect, so cleanup runs when the
 * screen leaves composition. The vibration and sensor-list screens only query their service. The
 * battery screen reads the sticky battery broadcast and reads it again each time a counter
 * changes. Missing hardware or unreadable data is shown as a message in place of the controls.
 */
package studio.velleno.checkcell

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Flash test: turns the torch on and off; leaving the screen turns it off. */
@Composable
fun TesteFlash(voltar: () -> Unit) {
    val context = LocalContext.current
    val manager = remember { context.getSystemService(Context.CAMERA_SERVICE) as CameraManager }
    // The first camera with a flash unit, the back one when there is one.
    val cameraId = remember {
        // sortedBy on a Boolean puts false first, so back-facing cameras come before the rest; the
        // sort is stable, so id order holds within each group. An exception while querying leaves
        // cameraId null, which the screen reports as no flash.
        runCatching {
            manager.cameraIdList
                .map { it to manager.getCameraCharacteristics(it) }
                .filter { (_, caracteristicas) -> caracteristicas.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true }
                .sortedBy { (_, caracteristicas) -> caracteristicas.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_BACK }
                .firstOrNull()?.first
        }.getOrNull()
    }
    // ligada tracks only this screen's own calls and starts false, whatever the torch's actual
    // state.
    var ligada by remember { mutableStateOf(false) }
    var erro by remember { mutableStateOf<String?>(null) }
    // Keyed on cameraId, so the cleanup is bound to the camera this screen actually toggles.
    DisposableEffect(cameraId) { TesteFlashOnDispose(cameraId, this, manager) }
    TelaDiagnostico("Flash", voltar) {
        if (cameraId == null) {
            Text("Este aparelho não tem flash.")
        } else {
            // ligada flips only after setTorchMode returns without throwing, so the label never
            // shows a change the system refused.
            Button(
                onClick = {
                    runCatching { manager.setTorchMode(cameraId, !ligada) }
                        .onSuccess { ligada = !ligada; erro = null }
                        .onFailure { erro = "Não foi possível usar o flash." }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(if (ligada) "DESLIGAR FLASH" else "LIGAR FLASH")
            }
            Text(if (ligada) "Flash ligado" else "Flash desligado")
        }
        // The error text stays until the next successful toggle clears it.
        erro?.let { Text(it) }
    }
}

/** Vibration test: one strong pulse on each press. */
@Composable
fun TesteVibracao(voltar: () -> Unit) {
    val context = LocalContext.current
    // getSystemService can return null, and the check below treats that like a missing motor.
    val vibrator = remember { context.getSystemService(Vibrator::class.java) }
    TelaDiagnostico("Vibração", voltar) {
        // != true covers both a null service and a device whose vibrator reports no motor.
        if (vibrator?.hasVibrator() != true) {
            Text("Este aparelho não tem motor de vibração.")
        } else {
            // Each press starts a fresh 800 ms one-shot at the device's default amplitude.
            Button(
                onClick = { vibrator.vibrate(VibrationEffect.createOneShot(800, VibrationEffect.DEFAULT_AMPLITUDE)) },
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsMainActivityKt.testVibrationButtonText
            )
            Text("O aparelho deve vibrar por quase um segundo.")
        }
    }
}

/** Proximity test: the sensor's live distance; covering the top of the phone should change it. */
@Composable
fun TesteProximidade(voltar: () -> Unit) {
    val context = LocalContext.current
    val manager = remember { context.getSystemService(Context.SENSOR_SERVICE) as SensorManager }
    // Null when the device has no proximity sensor; both the effect and the screen branch on this.
    val sensor = remember { manager.getDefaultSensor(Sensor.TYPE_PROXIMITY) }
    val valor = remember { mutableStateOf<Float?>(null) }
    // Keyed on the sensor, so the listener is registered once per visit and handed to the
    // unregister cleanup on exit.
    DisposableEffect(sensor) {
        if (sensor == null) {
            TesteProximidadeEmptyOnDispose()
        } else {
            val listener = TesteProximidadeListener(valor)
            // The listener receives the valor holder, whose value the distance text below reads.
            // SENSOR_DELAY_UI asks for a rate suited to screen updates.
            manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
            TesteProximidadeUnregisterOnDispose(manager, listener)
        }
    }
    TelaDiagnostico("Proximidade", voltar) {
        if (sensor == null) {
            Text("Sensor de proximidade não encontrado.")
        } else {
            Text("Aproxime a mão do topo do aparelho.")
            // Shows a waiting message while valor is still null, before the first reading.
            Text(
                text = valor.value?.let { "Distância: $it cm" } ?: "Aguardando leitura...",
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/** Sensors test: every sensor the device reports. */
@Composable
fun TesteSensores(voltar: () -> Unit) {
    val context = LocalContext.current
    // Read once per visit. TYPE_ALL returns every sensor, including several of the same type.
    val sensores = remember {
        (context.getSystemService(Context.SENSOR_SERVICE) as SensorManager).getSensorList(Sensor.TYPE_ALL)
    }
    TelaDiagnostico("Sensores", voltar) {
        Text("${sensores.size} sensores encontrados")
        sensores.forEach { Text("${it.name} (tipo ${it.type})") }
    }
}

/** Battery test: the values of the last battery broadcast; ATUALIZAR reads them again. */
@Composable
fun TesteBateria(voltar: () -> Unit) {
    val context = LocalContext.current
    // leitura only keys the remember below: each ATUALIZAR press increments it, which makes the
    // broadcast be read again.
    var leitura by remember { mutableIntStateOf(0) }
    // A null receiver only reads the sticky broadcast, so nothing has to be unregistered.
    val bateria = remember(leitura) { context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) }
    TelaDiagnostico("Bateria", voltar) {
        // registerReceiver returns null when no battery broadcast is available.
        if (bateria == null) {
            Text("Informações da bateria indisponíveis.")
        } else {
            // A level of -1 or a scale of 0 shows as unknown. The scale defaults to 100, so a
            // missing scale extra still yields a percentage.
            val nivel = bateria.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val escala = bateria.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            val estado = when (bateria.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
                BatteryManager.BATTERY_STATUS_CHARGING -> "Carregando"
                BatteryManager.BATTERY_STATUS_DISCHARGING -> "Descarregando"
                BatteryManager.BATTERY_STATUS_FULL -> "Carga completa"
                BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "Não está carregando"
                else -> "Desconhecido"
            }
            val saude = when (bateria.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)) {
                BatteryManager.BATTERY_HEALTH_GOOD -> "Boa"
                BatteryManager.BATTERY_HEALTH_OVERHEAT -> "Superaquecida"
                BatteryManager.BATTERY_HEALTH_DEAD -> "Esgotada"
                BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "Sobretensão"
                BatteryManager.BATTERY_HEALTH_COLD -> "Fria"
                BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "Falha"
                else -> "Desconhecida"
            }
            // Integer division truncates: level 57 on scale 100 shows 57%, while level 2 on scale
            // 3 shows 66%, because 200 / 3 = 66.
            Text(
                text = "Nível: " + if (nivel >= 0 && escala > 0) "${nivel * 100 / escala}%" else "desconhecido",
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            Text("Estado: $estado")
            Text("Saúde: $saude")
            // The broadcast gives tenths of a degree Celsius and millivolts.
            Text("Temperatura: ${bateria.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0} °C")
            Text("Tensão: ${bateria.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)} mV")
        }
        Button(
            onClick = { leitura += 1 },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsMainActivityKt.refreshButtonText
        )
    }
}
