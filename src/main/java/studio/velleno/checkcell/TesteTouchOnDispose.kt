/*
 * Effect cleanup that shows the system bars again through the window insets controller; it does
 * nothing when there is no activity.
 */
package studio.velleno.checkcell

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

class TesteTouchOnDispose(
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        if (activity != null) {
            WindowCompat.getInsetsController(
                activity.window,
                activity.window.decorView
            ).show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
