/*
 * Shows a live camera preview inside a TextureView. abrirCamera stores a logical id and an
 * optional physical id. The camera opens right away if the surface is ready, or later from
 * onSurfaceTextureAvailable. iniciarCamera closes any previous camera and then requests the
 * device; onOpened hands off to criarPreview, which sizes the buffer, builds a preview request and
 * starts a capture session, bound to the physical module on API 28+ when one is set. fecharCamera
 * runs on surface destruction and on detach. It bumps pedidoAbertura so late open callbacks give
 * their device back. Status texts are posted to the main looper before reaching mudarStatus.
 */
package studio.velleno.checkcell

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import android.view.TextureView
import kotlin.math.abs

import androidx.core.content.ContextCompat

class CameraPreviewView(
    context: Context,
    private val mudarStatus: (String) -> Unit,
) : TextureView(context), TextureView.SurfaceTextureListener {

    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Camera and session callbacks are delivered on this main-looper handler, and status updates
     * are posted through it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var logicalId: String? = null
    private var physicalId: String? = null
    /** Counts closes, so an open request made before the latest close can tell it is stale. */
    private var pedidoAbertura = 0

    init {
        surfaceTextureListener = this
    }

    private fun status(texto: String) {
        // Posting instead of calling directly means mudarStatus runs on the main thread whichever
        // thread reports the status.
        handler.post { mudarStatus(texto) }
    }

    fun abrirCamera(logicalId: String, physicalId: String?) {
        this.logicalId = logicalId
        this.physicalId = physicalId
        // When the surface is not ready yet, nothing opens now; onSurfaceTextureAvailable later
        // calls iniciarCamera with the stored ids.
        if (isAvailable) iniciarCamera()
    }

    @SuppressLint("MissingPermission")
    private fun iniciarCamera() {
        // Closing first increments pedidoAbertura, so the value read next identifies this request:
        // after two closes pedido is 2, and a third close makes its callbacks see a mismatch.
        fecharCamera()
        val pedido = pedidoAbertura
        // With no stored logical id, for example when the surface appears before abrirCamera,
        // nothing is opened.
        val logical = logicalId ?: return

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            status("Sem permissão para câmera")
            return
        }

        status("Abrindo módulo...")

        try {
            cameraManager.openCamera(logical, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    // Opened after the view closed the camera or reopened it, so it is given back.
                    if (pedido != pedidoAbertura) return camera.close()
                    cameraDevice = camera
                    criarPreview()
                }

                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    // The field is cleared only if it still holds this device, so losing an older
                    // device does not drop a newer one.
                    if (cameraDevice == camera) cameraDevice = null
                    status("Câmera desconectada")
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close()
                    if (cameraDevice == camera) cameraDevice = null
                    status("Erro da câmera: $error")
                }
            }, handler)
        } catch (e: Exception) {
            // Exceptions thrown synchronously by openCamera end here, and no device is stored.
            status("Falha ao abrir: ${e.message}")
        }
    }

    // Largest 4:3 size up to 1920x1080, otherwise the first size offered.
    private fun escolherTamanho(): Size? {
        // Sizes are read from the physical module when one is set, otherwise from the logical
        // camera.
        val target = physicalId ?: logicalId ?: return null
        val chars = try {
            cameraManager.getCameraCharacteristics(target)
        } catch (_: Exception) {
            return null
        }
        val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return null
        val tamanhos = map.getOutputSizes(SurfaceTexture::class.java) ?: return null

        return tamanhos
            .filter { it.width <= 1920 && it.height <= 1080 }
            .filter {
                val aspecto = it.width.toFloat() / it.height.toFloat()
                // For example, 1440x1080 gives 1.333 and passes, while 1920x1080 gives 1.778 and
                // is rejected.
                abs(aspecto - (4f / 3f)) < 0.08f
            }
            .maxByOrNull { it.width * it.height }
            ?: tamanhos.firstOrNull()
    }

    private fun criarPreview() {
        // Without both an open device and a live surface texture, no preview is built and no
        // status is reported.
        val device = cameraDevice ?: return
        val surfaceTexture = surfaceTexture ?: return
        val target = physicalId

        val tamanho = escolherTamanho()
        // With no size found, the buffer keeps the texture's current default size.
        if (tamanho != null) {
            surfaceTexture.setDefaultBufferSize(tamanho.width, tamanho.height)
        }

        val surface = Surface(surfaceTexture)
        val requestBuilder = try {
            device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        } catch (e: Exception) {
            status("Não foi possível criar a imagem")
            return
        }

        requestBuilder.addTarget(surface)

        val callback = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                // A session configured after fecharCamera cleared the device is not stored or
                // started.
                if (cameraDevice == null) return
                captureSession = session
                try {
                    // The repeating request keeps streaming frames to the surface until the
                    // session closes, with no per-frame listener.
                    session.setRepeatingRequest(requestBuilder.build(), null, handler)
                    status("✅ IMAGEM ATIVA")
                } catch (e: Exception) {
                    status("❌ Falha ao iniciar imagem")
                }
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {
                status("❌ Módulo não aceitou preview")
            }
        }

        // Route the preview to a specific physical module of a logical camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && target != null) {
            try {
                val output = OutputConfiguration(surface)
                output.setPhysicalCameraId(target)

                device.createCaptureSession(
                    SessionConfiguration(
                        SessionConfiguration.SESSION_REGULAR,
                        listOf(output),
                        context.mainExecutor,
                        callback,
                    )
                )
            } catch (e: Exception) {
                // Any exception while binding the physical output or creating its session ends
                // here, and no session is created.
                status("⚠️ Módulo detectado, mas acesso individual foi bloqueado pelo fabricante.")
            }
        } else {
            // Before API 28, or with no physical id, the logical camera streams straight to the
            // surface; this call has no try block.
            device.createCaptureSession(listOf(surface), callback, handler)
        }
    }

    /**
     * Errors while closing are swallowed, and both fields are cleared regardless, so a later open
     * starts fresh. An open request still pending is turned stale, so its device is closed when it
     * arrives.
     */
    private fun fecharCamera() {
        pedidoAbertura++
        try {
            captureSession?.close()
        } catch (_: Exception) {
        }
        captureSession = null

        try {
            cameraDevice?.close()
        } catch (_: Exception) {
        }
        cameraDevice = null
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        iniciarCamera()
    }

    /**
     * Resizes are ignored, so the buffer size picked in criarPreview stays in effect.
     */
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        fecharCamera()
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

    override fun onDetachedFromWindow() {
        // The camera is released before the view finishes detaching.
        fecharCamera()
        super.onDetachedFromWindow()
    }
}
