/*
 * List of Mesa snapshots that PdvGateway.mesas returns, with the caixaAberto flag.
 */
package br.com.brimelix.comanda.core

data class PainelMesas(val mesas: List<Mesa>, val caixaAberto: Boolean)
