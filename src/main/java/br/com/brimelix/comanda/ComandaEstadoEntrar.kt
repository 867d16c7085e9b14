/*
 * Logs a seller in, saves their name and id, refreshes the menu and table panel, then opens the
 * tables screen; a PDV error sets the login message instead.
 */
package br.com.brimelix.comanda

import br.com.brimelix.comanda.core.ErroPdv
import br.com.brimelix.comanda.core.PdvGateway

/** Autentica, puxa o cardápio e o painel de mesas. */
suspend fun ComandaEstado.entrar(
    gw: PdvGateway,
    vendedor: String,
    senha: String,
    vendedorId: String,
) {
    try {
        val s = gw.entrar(vendedor, senha, vendedorId)
        prefs.ultimoVendedor = vendedor.trim()
        prefs.ultimoVendedorId = vendedorId
        gw.cardapio(s, cardapio?.versao ?: "")?.let { cardapio = it }
        painel = gw.mesas(s)
        // Session and screen change only after every call above succeeded, so a failed fetch
        // leaves the previous session in place.
        sessao = s; carrinhos.clear(); lancamentoPendente.clear(); tela = Tela.MESAS
    } catch (e: ErroPdv) {
        if (e.semConexao) conectado = false
        erroLogin = e.message ?: ""
    }
}
