/*
 * Immutable item passed in a list to PdvGateway.lancar, with an integer quantity.
 */
package br.com.brimelix.comanda.core

data class ItemLancamento(val produtoId: Int, val quantidade: Int, val opcoes: List<String>, val observacao: String)
