package br.com.brimelix.comanda

import br.com.brimelix.comanda.core.PdvGateway
import br.com.brimelix.comanda.core.Sessao

/**
 * Encerra a sessão no PDV. Tolerante a erro: uma falha é ignorada e não
 * prende o operador.
 */
internal suspend fun encerrarSessao(gateway: PdvGateway, sessao: Sessao) {
    // Any exception thrown by sair is discarded here, so nothing reaches the caller.
    runCatching { gateway.sair(sessao) }
}
