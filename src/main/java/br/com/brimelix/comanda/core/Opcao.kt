/*
 * Immutable option record holding an id, a name and a Double price.
 */
package br.com.brimelix.comanda.core

data class Opcao(val id: String, val nome: String, val preco: Double)
