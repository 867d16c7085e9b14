package br.com.brimelix.comanda.core

/**
 * grupos defaults to empty, so exigeEscolha is false unless a required group is given.
 */
data class Produto(
    val id: Int,
    val codigo: String,
    val nome: String,
    val preco: Double,
    val categoriaId: String,
    val maisPedido: Boolean,
    val grupos: List<Grupo> = emptyList(),
) {
    /** Verdadeiro quando algum grupo do produto é obrigatório. */
    val exigeEscolha: Boolean get() = grupos.any { it.obrigatorio }
}
