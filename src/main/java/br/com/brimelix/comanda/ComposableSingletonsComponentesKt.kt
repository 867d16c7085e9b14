package br.com.brimelix.comanda

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * As object vals, these lambdas are created once and shared by every composition.
 */
object ComposableSingletonsComponentesKt {

	// Conteúdo vazio para um slot de linha.
	val semAcoes: @Composable (RowScope.() -> Unit) = {}

}
