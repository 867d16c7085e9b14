/*
 * Four filter choices, each pairing a constant with a text label.
 */
package br.com.brimelix.comanda

enum class Filtro(val nome: String) {
    TODAS("Todas"),
    OCUPADAS("Ocupadas"),
    LIVRES("Livres"),
    CONTA("Pediu a conta")
}
