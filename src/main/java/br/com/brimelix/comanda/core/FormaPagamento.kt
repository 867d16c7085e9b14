/*
 * Describes a payment method; only the DINHEIRO type accepts change.
 */
package br.com.brimelix.comanda.core

data class FormaPagamento(val id: String, val nome: String, val tipo: TipoPagamento) {
    /**
     * Computed from tipo on each read, so it always matches it.
     */
    val aceitaTroco: Boolean get() = tipo == TipoPagamento.DINHEIRO
}
