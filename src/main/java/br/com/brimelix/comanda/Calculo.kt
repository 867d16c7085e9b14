package br.com.brimelix.comanda

/** Resultado do cálculo da conta. */
data class Calculo(
    val subtotal: Double,
    val servico: Double,
    val total: Double,
    val pago: Double,
    val falta: Double,
    val troco: Double,
)
