/*
 * Closed set of four panels opened over the screen, so a when on Folha can cover every case.
 */
package br.com.brimelix.comanda

import br.com.brimelix.comanda.core.ItemConta
import br.com.brimelix.comanda.core.Produto

/** Painel aberto por cima da tela. */
sealed class Folha {
    data object MenuMesa : Folha()
    data object MenuUsuario : Folha()
    /**
     * Complemento and CancelarItem carry the product or bill item they act on.
     */
    data class Complemento(val produto: Produto) : Folha()
    data class CancelarItem(val item: ItemConta) : Folha()
}
