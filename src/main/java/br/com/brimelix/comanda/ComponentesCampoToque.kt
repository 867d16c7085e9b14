/*
 * Waits for the first pointer press, even one already consumed, in the Initial pass before child
 * handlers, then marks the state touched.
 */
package br.com.brimelix.comanda

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.aguardarToque(tocado: MutableState<Boolean>) {
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    tocado.value = true
}
