package br.com.brimelix.comanda.core

/** Um vendedor. */
data class Vendedor(val id: String, val nome: String)
