/*
 * Immutable record of one item already on an account, with its quantity, total and seller.
 */
package br.com.brimelix.comanda.core

data class ItemConta(
    val id: String,
    val produtoId: Int,
    val nome: String,
    val quantidade: Double,
    val total: Double,
    val complementos: List<String>,
    val observacao: String,
    val vendedor: String
)
