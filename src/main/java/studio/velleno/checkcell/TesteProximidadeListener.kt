/*
 * Sensor listener that writes the first value of each event into shared state, or null when the
 * event has no values; accuracy changes are ignored.
 */
package studio.velleno.checkcell

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import androidx.compose.runtime.MutableState

class TesteProximidadeListener internal constructor(
    private val valor: MutableState<Float?>,
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        valor.value = event.values.firstOrNull()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
