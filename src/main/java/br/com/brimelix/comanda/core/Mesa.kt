package br.com.brimelix.comanda.core

/** Snapshot leve para a grade de mesas. */
data class Mesa(val numero: Int, val situacao: SituacaoMesa, val total: Double, val minutos: Int)
