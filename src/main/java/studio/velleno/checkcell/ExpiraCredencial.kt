/*
 * Waits until a temporary credential expires, then clears it from storage and from the activity,
 * unless the activity has switched to another credential meanwhile.
 */
package studio.velleno.checkcell

import java.time.Duration
import java.time.OffsetDateTime
import kotlinx.coroutines.delay

internal suspend fun expiraCredencial(
    credential: CredencialTemporaria?,
    activity: MainActivity,
) {
    val acesso = credential ?: return

    val agora = OffsetDateTime.now()
    val milissegundos = Duration.between(agora, acesso.expiraEm()).toMillis()

    // Credentials that have already expired skip the wait and are cleared at once.
    if (milissegundos > 0) {
        delay(milissegundos)
    }

    // Só limpa se a credencial ainda for a mesma em uso
    if (activity.acessoTemporario != acesso) {
        return
    }

    AcessoTemporario.limpar(activity)
    activity.acessoTemporario = null
}
