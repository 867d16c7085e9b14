package br.com.brimelix.comanda

import br.com.brimelix.comanda.core.PdvGateway
import br.com.brimelix.comanda.core.Sessao

/** Recarrega cardápio (se mudou) e o painel de mesas. */
suspend fun ComandaEstado.atualizarMesas(gw: PdvGateway, sessao: Sessao) {
    // A null reply leaves the loaded menu as it is.
    gw.cardapio(sessao, cardapio?.versao ?: "")?.let { cardapio = it }
    painel = gw.mesas(sessao)
}
