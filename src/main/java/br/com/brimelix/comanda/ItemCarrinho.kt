/*
 * Cart entry whose prices are recomputed from product and options on each read.
 */
package br.com.brimelix.comanda

import br.com.brimelix.comanda.core.Opcao
import br.com.brimelix.comanda.core.Produto
import br.com.brimelix.comanda.core.centavos

/** Um item do carrinho. */
data class ItemCarrinho(
    val chave: String,
    val produto: Produto,
    val quantidade: Int,
    val opcoes: List<Opcao>,
    val observacao: String
) {
    /**
     * Product price plus every option price, e.g. 10.0 with options 2.0 and 1.5 gives 13.5.
     */
    val unitario: Double get() = produto.preco + opcoes.sumOf { it.preco }
    val total: Double get() = centavos(unitario * quantidade)
    /** Sem complemento nem observação. */
    val simples: Boolean get() = opcoes.isEmpty() && observacao.isBlank()
}
