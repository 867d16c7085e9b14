package br.com.brimelix.comanda

import br.com.brimelix.comanda.core.Produto

// Repassa ao estado a diminuição da quantidade do produto tocado no catálogo.
private fun atualizarProduto(e: ComandaEstado, p: Produto) {
    // Only the id reaches the state; other fields of p go unused.
    e.diminuirProduto(p.id)
}
