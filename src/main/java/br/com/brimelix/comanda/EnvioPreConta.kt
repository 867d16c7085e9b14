/*
 * Sends table n's pre-bill through the gateway, tells the user, then reloads that table's bill and
 * the table list.
 */
package br.com.brimelix.comanda

import br.com.brimelix.comanda.core.PdvGateway
import br.com.brimelix.comanda.core.Sessao

internal class EnvioPreConta(
    private val gateway: PdvGateway,
    private val sessao: Sessao,
    private val n: Int,
    private val estado: ComandaEstado,
) {
    suspend operator fun invoke() {
        // If preConta throws, the notice and both reloads are skipped.
        gateway.preConta(sessao, n)
        estado.avisar("Pré-conta enviada para a impressora do caixa")
        estado.carregarConta(gateway, sessao, n)
        estado.atualizarMesas(true)
    }
}
