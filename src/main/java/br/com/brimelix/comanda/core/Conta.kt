package br.com.brimelix.comanda.core

/** Conta aberta de uma mesa/comanda. */
data class Conta(
    val mesa: Int,
    val situacao: SituacaoMesa,
    val minutos: Int,
    val itens: List<ItemConta>,
    val subtotal: Double,
)
