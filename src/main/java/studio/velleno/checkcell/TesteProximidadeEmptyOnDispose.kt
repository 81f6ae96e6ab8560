/*
 * Cleanup that does nothing, for an effect with nothing to release.
 */
package studio.velleno.checkcell

import androidx.compose.runtime.DisposableEffectResult

class TesteProximidadeEmptyOnDispose : DisposableEffectResult {
    override fun dispose() = Unit
}
