package br.com.brimelix.comanda

import br.com.brimelix.comanda.core.ItemLancamento
import br.com.brimelix.comanda.core.PdvGateway
import br.com.brimelix.comanda.core.Sessao

/**
 * Envia o que está no carrinho: lança na mesa.
 * Em sucesso, limpa o carrinho e o lançamento pendente da mesa e volta às mesas.
 */
suspend fun ComandaEstado.enviar(
    gw: PdvGateway,
    sessao: Sessao,
    n: Int,
    id: String,
    itens: List<ItemCarrinho>,
) {
    val lanc = itens.map { ItemLancamento(it.produto.id, it.quantidade, it.opcoes.map { o -> o.id }, it.observacao) }
    val c = gw.lancar(sessao, n, id, lanc)
    // This runs only after lancar returns. If it throws, the cart and pending launch for the table
    // stay.
    carrinhos.remove(n); lancamentoPendente.remove(n)
    // Skipped if another table was opened while sending.
    if (mesaAtual == n) conta = c
    avisar("Mesa $n enviada ao PDV · produção impressa")
    voltarMesas()
}
