/*
 * Keeps three fixed composable lambdas: two grid items, the Legenda legend and the empty-filter
 * Vazio message, plus a logo drawn at 16 sp with 8 dp start padding.
 */
package br.com.brimelix.comanda

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsTelaMesasKt {

	val legenda: @Composable (LazyGridItemScope.() -> Unit) = {
		Legenda()
	}

	val nenhumaMesa: @Composable (LazyGridItemScope.() -> Unit) = {
		Vazio("Nenhuma mesa neste filtro.")
	}

	/**
	 * Has no receiver, unlike the grid-item lambdas, so it fits a plain composable slot.
	 */
	val logo: @Composable (() -> Unit) = {
		Logo(16.sp, Modifier.padding(start = 8.dp))
	}

}
