/*
 * Logs out a permanent session by calling the API logout, then clearing the stored session and the
 * activity's reference and resetting the confirmation flag, which happens only on success.
 * Failures show a toast.
 */
package studio.velleno.checkcell

import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun sairDaConta(
    sessao: StoredPermanentSession?,
    activity: MainActivity,
    saindo: MutableState<Boolean>,
    confirmarSaida: MutableState<Boolean>,
) {
    saindo.value = true

    try {
        // A null session throws here, so it reaches the same error toast as an API failure.
        val session = sessao ?: error("Sessão necessária")

        activity.apiClient.logout(session.token)

        activity.sessionStore.clearPermanent()
        activity.sessaoPermanente = null
        confirmarSaida.value = false
    } catch (error: CancellationException) {
        // Rethrown so the coroutine stops quietly instead of showing an error toast.
        throw error
    } catch (error: Exception) {
        Toast.makeText(
            activity,
            mensagemErroAutenticacao(
                error,
                "Não foi possível sair. Tente novamente.",
            ),
            Toast.LENGTH_LONG,
        ).show()
    } finally {
        // Runs on success, failure and cancellation alike, so the busy flag is released.
        saindo.value = false
    }
}
