/*
 * Lists the device's camera modules and previews them one at a time. listarModulosCamera walks
 * every camera id and, on API 28 and up, expands a logical multi-camera into its physical members.
 * It then merges the entries that reach the same module. TesteCameras asks for CAMERA, builds the
 * module list only once the permission is held, and passes the chosen logical and physical ids to
 * a CameraPreviewView. Its state is the module index, a profile counter that picks among the
 * module's logical ids, and the status text the preview reports back.
 */
package studio.velleno.checkcell

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat

/**
 * Every camera module the system exposes, one entry per module. A physical module behind a
 * logical camera is listed once, with each logical id through which it can be opened.
 */
internal fun listarModulosCamera(manager: CameraManager): List<CameraTarget> {
    // Insertion order is kept, so modules come out in the order their ids were first met. The map
    // key is the physical id when there is one, otherwise the logical id.
    val modulos = linkedMapOf<String, CameraTarget>()
    fun adicionar(logicalId: String, physicalId: String?, caracteristicas: CameraCharacteristics) {
        val modulo = physicalId ?: logicalId
        val existente = modulos[modulo]
        // Example: logical camera 2, with no physical members, creates module 2 with physicalId
        // null. If logical camera 0 later lists physical 2, the same module becomes logicalIds [2,
        // 0] with physicalId 2. Facing and focal length stay as first read, and focalMm is the
        // first listed focal length, or null when none are listed.
        modulos[modulo] = existente?.copy(
            logicalIds = existente.logicalIds + logicalId,
            physicalId = existente.physicalId ?: physicalId
        ) ?: CameraTarget(
            logicalIds = listOf(logicalId),
            physicalId = physicalId,
            facing = when (caracteristicas.get(CameraCharacteristics.LENS_FACING)) {
                CameraCharacteristics.LENS_FACING_FRONT -> "Frontal"
                CameraCharacteristics.LENS_FACING_BACK -> "Traseira"
                CameraCharacteristics.LENS_FACING_EXTERNAL -> "Externa"
                else -> "Desconhecida"
            },
            focalMm = caracteristicas.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull()
        )
    }
    for (id in manager.cameraIdList) {
        val caracteristicas = manager.getCameraCharacteristics(id)
        // physicalCameraIds exists only from API 28, so on older systems every id counts as its
        // own module.
        val fisicas = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) caracteristicas.physicalCameraIds else emptySet()
        if (fisicas.isEmpty()) {
            adicionar(id, null, caracteristicas)
        } else {
            // When a physical id's characteristics can't be read, the logical camera's are used
            // for its facing and focal length.
            fisicas.forEach { adicionar(id, it, runCatching { manager.getCameraCharacteristics(it) }.getOrDefault(caracteristicas)) }
        }
    }
    return modulos.values.toList()
}

/**
 * Camera test: after CAMERA is granted, shows each module in turn. TROCAR PERFIL opens the same
 * module through its next logical id.
 */
@Composable
fun TesteCameras(voltar: () -> Unit) {
    val context = LocalContext.current
    // Starts from the current grant, so an app that already holds CAMERA skips the request button.
    var permitido by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    val pedirPermissao = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        permitido = it
    }
    // Keyed on permitido, so the list is built again as soon as the grant arrives. Any exception
    // while listing shows as no cameras.
    val modulos = remember(permitido) {
        if (!permitido) {
            emptyList()
        } else {
            runCatching {
                listarModulosCamera(context.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
            }.getOrDefault(emptyList())
        }
    }
    var indice by remember { mutableIntStateOf(0) }
    // perfil counts TROCAR PERFIL presses and is never bounded itself; it is reduced modulo the
    // module's logical-id count wherever it is used.
    var perfil by remember { mutableIntStateOf(0) }
    var status by remember { mutableStateOf("Aguardando imagem...") }

    TelaDiagnostico("Câmeras", voltar) {
        if (!permitido) {
            Text("O teste precisa da permissão da câmera.")
            Button(
                onClick = { pedirPermissao.launch(Manifest.permission.CAMERA) },
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsMainActivityKt.allowCameraButtonText
            )
        } else if (modulos.isEmpty()) {
            Text("Nenhuma câmera encontrada.")
        } else {
            val alvo = modulos[indice]
            // Example: a module with logicalIds [2, 0] and perfil 3 opens id 0, because 3 % 2 = 1.
            val logicalId = alvo.logicalIds[perfil % alvo.logicalIds.size]
            // A physical id equal to the chosen logical id means the module is that logical camera
            // itself, so no physical id is passed. With logicalId 2 and physicalId 2, null goes to
            // abrirCamera.
            val physicalId = alvo.physicalId?.takeIf { it != logicalId }
            Text("Módulo ${indice + 1} de ${modulos.size}: ${alvo.facing}" + (alvo.focalMm?.let { " · $it mm" } ?: ""))
            Text("Câmera lógica $logicalId" + (physicalId?.let { " · física $it" } ?: ""))
            // The factory builds the view once, and the view reports its status text through the
            // callback. update runs again when a recomposition brings new ids, so switching module
            // or profile reopens the camera in the same view.
            AndroidView(
                factory = { CameraPreviewView(it) { texto -> status = texto } },
                modifier = Modifier.fillMaxWidth().aspectRatio(3f / 4f),
                update = { it.abrirCamera(logicalId, physicalId) }
            )
            Text(status)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Adding modulos.size before the modulo wraps the first module back to the last
                // instead of going negative: with 4 modules, index 0 becomes (0 - 1 + 4) % 4 = 3.
                // perfil resets so the new module opens through its first logical id.
                Button(
                    onClick = {
                        indice = (indice - 1 + modulos.size) % modulos.size
                        perfil = 0
                    },
                    modifier = Modifier.weight(1f),
                    content = ComposableSingletonsMainActivityKt.previousButtonText
                )
                Button(
                    onClick = {
                        indice = (indice + 1) % modulos.size
                        perfil = 0
                    },
                    modifier = Modifier.weight(1f),
                    content = ComposableSingletonsMainActivityKt.nextButtonText
                )
            }
            // The profile switch appears only when the module can be opened through more than one
            // logical id.
            if (alvo.logicalIds.size > 1) {
                Button(
                    onClick = { perfil += 1 },
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsMainActivityKt.switchCameraProfileButtonText
                )
            }
        }
    }
}
