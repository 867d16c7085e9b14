package br.com.brimelix.comanda

/** Categoria virtual: traz os produtos mais pedidos. */
const val CATEGORIA_TOP = "__mais_pedidos"
