package br.com.brimelix.comanda.core

import kotlin.math.roundToLong

/** Arredonda para 2 casas. */
fun centavos(valor: Double): Double = (valor * 100.0).roundToLong() / 100.0
