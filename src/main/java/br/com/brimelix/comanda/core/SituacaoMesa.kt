package br.com.brimelix.comanda.core

/** Situação de uma mesa. */
enum class SituacaoMesa {
    /**
     * Declaration order fixes ordinal and compareTo, so reordering these changes sorting.
     */
    LIVRE,
    OCUPADA,
    CONTA,
}
