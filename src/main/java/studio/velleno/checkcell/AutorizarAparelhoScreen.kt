/*
 * Shows a screen that asks the server for a temporary device authorization, turns it into a QR
 * bitmap and displays it with its local expiry time. The button's coroutine sets the `qr`,
 * `gerando` and `erro` states. A `LaunchedEffect` keyed on `qr` clears the code and shows an
 * expiry message once its monotonic deadline passes.
 */
package studio.velleno.checkcell

import android.graphics.Bitmap
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AutorizarAparelho(apiClient: ApiClient, sessionToken: String, voltar: () -> Unit) {
    // System back runs the same `voltar` callback as the bottom button.
    BackHandler(onBack = voltar)
    val scope = rememberCoroutineScope()
    var qr by remember { mutableStateOf<QrExibido?>(null) }
    var gerando by remember { mutableStateOf(false) }
    var erro by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(qr) {
        val atual = qr ?: return@LaunchedEffect
        // The remaining time is clamped at zero, so an already passed deadline clears at once.
        // When `qr` becomes null, the effect restarts and returns early, so the expiry message is
        // set only once.
        delay((atual.limite - SystemClock.elapsedRealtime()).coerceAtLeast(0))
        qr = null
        erro = "Autorização expirada. Gere um novo QR Code."
    }
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("Autorizar aparelho", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        // The button is disabled while a request runs or a QR is shown. Only one authorization is
        // displayed at a time, until the expiry effect clears it.
        Button(onClick = {
            gerando = true
            erro = null
            scope.launch {
                try {
                    // The start time is read before the request, so network time shortens the
                    // local lifetime rather than extending it. With a 500 ms call, the deadline is
                    // 500 ms earlier than if measured after the response.
                    val agora = SystemClock.elapsedRealtime()
                    val autorizacao = gerarAutorizacaoTemporaria(apiClient, sessionToken)
                    val limite = agora + autorizacao.validadeMillis()
                    val imagem = withContext(Dispatchers.Default) {
                        // Pixels are filled row-major: index i maps to x = i % width and y = i /
                        // width. With width 25, i = 27 is (2, 1). True cells are opaque black and
                        // false cells are white; this runs off the main thread.
                        matrizQrAutorizacao(autorizacao).let { Bitmap.createBitmap(IntArray(it.width * it.height) { i -> if (it[i % it.width, i / it.width]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }, it.width, it.height, Bitmap.Config.ARGB_8888).asImageBitmap() }
                    }
                    // The authorization must still be valid once the image is ready
                    check(SystemClock.elapsedRealtime() < limite)
                    // The system time zone makes the expiry show in the device's local clock time.
                    val formatador = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
                    qr = QrExibido(imagem, horario = formatador.format(autorizacao.instanteExpiracao()), limite = limite)
                } catch (erroAtual: CancellationException) {
                    throw erroAtual
                } catch (falha: Exception) {
                    erro = mensagemErroAutorizacao(falha)
                } finally {
                    // This resets after success, failure or cancellation, so the button and
                    // spinner never stay stuck.
                    gerando = false
                }
            }
        }, modifier = Modifier.fillMaxWidth(), enabled = !gerando && qr == null) { Text("Gerar QR de autorização") }
        if (gerando) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        qr?.let { exibido ->
            Image(exibido.imagem, "QR Code de autorização temporária", Modifier.align(Alignment.CenterHorizontally).widthIn(max = 320.dp).fillMaxWidth().aspectRatio(1f))
            Text("Válido por 2 horas")
            Text("Expira às ${exibido.horario}")
        }
        erro?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(onClick = voltar, modifier = Modifier.fillMaxWidth()) { Text("Voltar") }
    }
}
