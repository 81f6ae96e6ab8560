/*
 * Effect cleanup that switches the torch off for the stored camera id.
 */
package studio.velleno.checkcell

import android.hardware.camera2.CameraManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class TesteFlashOnDispose(
    private val cameraId: String?,
    private val scope: DisposableEffectScope,
    private val manager: CameraManager,
) : DisposableEffectResult {
    override fun dispose() {
        val id = cameraId
        if (id != null) {
            // Skipped when there is no id; runCatching catches failures such as a camera access
            // error, so dispose does not throw.
            runCatching { manager.setTorchMode(id, false) }
        }
    }
}
