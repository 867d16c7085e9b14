/*
 * Holds a menu snapshot: a version string plus its category and product lists.
 */
package br.com.brimelix.comanda.core

data class Cardapio(
    val versao: String,
    val categorias: List<Categoria>,
    val produtos: List<Produto>,
)
