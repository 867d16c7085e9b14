package br.com.brimelix.comanda.core

/** Tipo da forma de pagamento. */
enum class TipoPagamento { DINHEIRO, DEBITO, CREDITO, PIX, OUTRO }
