package br.com.brimelix.comanda.core

/** PDV descoberto na rede local. */
data class PdvEncontrado(val ip: String, val porta: Int, val lojaId: String, val nomeLoja: String)
