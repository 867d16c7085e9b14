package br.com.brimelix.comanda

import br.com.brimelix.comanda.core.PdvGateway
import br.com.brimelix.comanda.core.Sessao

/** Carrega a conta da mesa, se ela ainda for a aberta. */
suspend fun ComandaEstado.carregarConta(gw: PdvGateway, sessao: Sessao, n: Int) {
    val c = gw.conta(sessao, n)
    // If another table was opened during the fetch, the result is dropped.
    if (mesaAtual == n) conta = c
}
