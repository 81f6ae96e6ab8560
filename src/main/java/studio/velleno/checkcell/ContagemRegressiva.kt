/*
 * Counts down the seconds left on a temporary credential into a Compose state, recalculating from
 * the clock each second and stopping once it reaches zero.
 */
package studio.velleno.checkcell

import androidx.compose.runtime.MutableLongState
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay

private suspend fun contagemRegressiva(
    credential: CredencialTemporaria,
    segundos: MutableLongState,
) {
    if (segundos.longValue <= 0L) return

    // Atualiza os segundos restantes a cada segundo até a credencial expirar
    delay(1_000L)

    while (true) {
        // Taken from the expiry time rather than decremented, so delay drift does not build up;
        // past expiry clamps to 0.
        segundos.longValue =
            Duration.between(Instant.now(), credential.expiraEm()).seconds.coerceAtLeast(0L)

        if (segundos.longValue <= 0L) break

        delay(1_000L)
    }
}
