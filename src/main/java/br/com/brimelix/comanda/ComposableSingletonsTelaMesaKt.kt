/*
 * Holds one fixed lazy-list item lambda that shows the "Carregando conta…" text through Vazio.
 */
package br.com.brimelix.comanda

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

object ComposableSingletonsTelaMesaKt {

	val carregandoConta: @Composable (LazyItemScope.() -> Unit) = {
		Vazio("Carregando conta\u2026")
	}

}
