/*
 * Immutable data class holding a session's token, seller, store and payment forms; equality
 * compares all fields.
 */
package br.com.brimelix.comanda.core

data class Sessao(
    val token: String,
    val vendedorId: String,
    val vendedorNome: String,
    val nomeLoja: String,
    val caixa: String,
    val taxaServico: Double,
    val documentoFiscal: String,
    val formas: List<FormaPagamento>,
)
