/*
 * Holds a group's options with minimo and maximo counts; obrigatorio depends only on minimo.
 */
package br.com.brimelix.comanda.core

data class Grupo(
    val id: String,
    val nome: String,
    val minimo: Int,
    val maximo: Int,
    val opcoes: List<Opcao>,
) {
    /**
     * Example: minimo 0 gives false and minimo 1 gives true; a negative minimo also gives false.
     */
    val obrigatorio: Boolean get() = minimo > 0
}
