package br.com.brimelix.comanda.core

/** Uma linha do pagamento: a forma e o valor. */
data class Pagamento(val forma: FormaPagamento, val valor: Double)
