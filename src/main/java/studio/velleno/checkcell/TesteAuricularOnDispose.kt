/*
 * Effect cleanup that stops AudioLoopBancada once this effect is disposed.
 */
package studio.velleno.checkcell

import androidx.compose.runtime.DisposableEffectResult

class TesteAuricularOnDispose : DisposableEffectResult {
    override fun dispose() {
        AudioLoopBancada.parar()
    }
}
