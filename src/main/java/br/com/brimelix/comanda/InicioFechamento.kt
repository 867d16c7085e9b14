/*
 * Loads table n's bill. If the bill has items, it opens the closing screen with a fresh
 * Recebimento; an empty bill only shows a notice.
 */
package br.com.brimelix.comanda

import br.com.brimelix.comanda.core.PdvGateway
import br.com.brimelix.comanda.core.Sessao

internal class InicioFechamento(
    private val gateway: PdvGateway,
    private val sessao: Sessao,
    private val n: Int,
    private val estado: ComandaEstado,
) {
    suspend operator fun invoke() {
        val c = gateway.conta(sessao, n)
        estado.conta = c
        if (c.itens.isEmpty()) {
            estado.avisar("Mesa sem consumo.", true)
            return
        }
        // The service charge starts on only when the session's rate is above zero.
        estado.recebimento = Recebimento(cobrarServico = sessao.taxaServico > 0)
        estado.tela = Tela.FECHAR
    }
}
