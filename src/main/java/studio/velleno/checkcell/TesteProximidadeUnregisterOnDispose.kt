/*
 * Effect cleanup that unregisters the listener from the SensorManager, so the listener gets no
 * more sensor events after disposal.
 */
package studio.velleno.checkcell

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

class TesteProximidadeUnregisterOnDispose(
    private val manager: SensorManager,
    private val listener: TesteProximidadeListener,
) : DisposableEffectResult {
    override fun dispose() {
        manager.unregisterListener(listener)
    }
}
