/*
 * Exposes the MediaRecorder and SessionConfiguration constructors as plain functions, so callers
 * get these platform objects through one object's methods.
 */
package studio.velleno.checkcell

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.MediaRecorder
import java.util.concurrent.Executor

object PlatformConstructors {
    /**
     * The MediaRecorder constructor that takes a Context exists only from Android API 31.
     */
    fun newMediaRecorder(context: Context): MediaRecorder {
        return MediaRecorder(context)
    }

    fun newSessionConfiguration(
        sessionType: Int,
        outputs: List<OutputConfiguration>,
        executor: Executor,
        stateCallback: CameraCaptureSession.StateCallback
    ): SessionConfiguration {
        // SessionConfiguration itself requires Android API 28 or later.
        return SessionConfiguration(sessionType, outputs, executor, stateCallback)
    }
}
