package br.com.brimelix.comanda.core

/** Resultado do fechamento. */
data class Fechamento(
    val documento: String,
    val numero: String,
    val situacao: String,
    val troco: Double,
    val impresso: Boolean,
    val mensagem: String,
)
