/*
 * Runs a suspend action, optionally marking the screen busy, and turns its failures into
 * ComandaEstado updates: ErroPdv goes to tratarErro, IOException marks the connection lost, and
 * any other exception becomes an error notice.
 */
package br.com.brimelix.comanda

import br.com.brimelix.comanda.core.ErroPdv

import java.io.IOException
import java.util.concurrent.CancellationException

internal class Execucao(
    private val bloquear: Boolean,
    private val estado: ComandaEstado,
    private val acao: suspend () -> Unit,
) {
    suspend operator fun invoke() {
        if (bloquear) estado.ocupado = true
        // Set before the call, so an action that handles its own connection failure (entrar) leaves it false.
        estado.conectado = true
        try {
            acao()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine is not shown as an error.
            throw e
        } catch (e: ErroPdv) {
            estado.tratarErro(e)
        } catch (e: IOException) {
            estado.conectado = false
            estado.avisar("Sem conexão com o PDV. Confira o Wi-Fi.", true)
        } catch (e: Exception) {
            estado.avisar(e.message ?: "Erro inesperado.", true)
        } finally {
            // Because this runs in finally, the busy flag is cleared on every outcome, including
            // cancellation.
            if (bloquear) estado.ocupado = false
        }
    }
}
