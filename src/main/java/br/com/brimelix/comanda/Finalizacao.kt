/*
 * Closes table n's bill on the PDV with the chosen payments, service flag and print option. On
 * success it records the result, drops the bill and cart, shows the concluded screen and refreshes
 * the tables. On ErroPdv it reloads the bill unless the connection is lost or the session has
 * expired, and then rethrows.
 */
package br.com.brimelix.comanda

import br.com.brimelix.comanda.core.ErroPdv
import br.com.brimelix.comanda.core.PdvGateway
import br.com.brimelix.comanda.core.Sessao

internal class Finalizacao(
    private val gateway: PdvGateway,
    private val sessao: Sessao,
    private val n: Int,
    private val recebimento: Recebimento,
    private val calculo: Calculo,
    private val estado: ComandaEstado,
) {
    suspend operator fun invoke() {
        try {
            val fechamento = gateway.fechar(
                sessao, n, recebimento.id, recebimento.cobrarServico,
                calculo.total, recebimento.pagamentos, recebimento.imprimir,
            )
            val total = calculo.total
            // Payment methods used more than once are named only once, so methods A, A, B give "A
            // + B".
            val forma = recebimento.pagamentos.map { it.forma.nome }.distinct()
                .joinToString(" + ")
            estado.concluido = Concluido(n, total, forma, fechamento)
            estado.conta = null
            estado.carrinhos.remove(n)
            estado.tela = Tela.CONCLUIDO
            estado.atualizarMesas(true)
        } catch (e: ErroPdv) {
            if (!e.semConexao && !e.sessaoExpirada) {
                // Recarrega a conta antes de repassar o erro; falhas aqui são ignoradas.
                runCatching { estado.carregarConta(gateway, sessao, n) }
            }
            throw e
        }
    }
}
