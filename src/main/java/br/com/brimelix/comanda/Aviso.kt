package br.com.brimelix.comanda

/** Aviso flutuante: texto, se é erro e um id. */
data class Aviso(val texto: String, val erro: Boolean, val id: Long = System.nanoTime())
