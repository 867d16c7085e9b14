/*
 * Immutable value holding a mesa number, its total, the formas text and a Fechamento.
 */
package br.com.brimelix.comanda

import br.com.brimelix.comanda.core.Fechamento

data class Concluido(
	val mesa: Int,
	val total: Double,
	val formas: String,
	val fechamento: Fechamento,
)
