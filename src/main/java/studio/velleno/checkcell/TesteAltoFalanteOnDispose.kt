/*
 * Effect cleanup that calls AudioLoopBancada.parar() when the effect leaves composition.
 */
package studio.velleno.checkcell

import androidx.compose.runtime.DisposableEffectResult

class TesteAltoFalanteOnDispose : DisposableEffectResult {
    override fun dispose() {
        AudioLoopBancada.parar()
    }
}
