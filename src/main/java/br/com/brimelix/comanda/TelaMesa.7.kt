package br.com.brimelix.comanda

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Catálogo: busca fixa + chips de categoria + lista ou grade (quando largo). */
@Composable
fun Catalogo(e: ComandaEstado, largo: Boolean, modifier: Modifier = Modifier) {
    val c = LocalCores.current
    Column(modifier) {
        Column(Modifier.fillMaxWidth().background(c.painel)) {
            Campo(
                e.busca, { e.busca = it }, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                placeholder = "Buscar por nome ou código", height = 46.dp, textSize = 15.5.sp,
                leadingIcon = { IconeBusca(c.apagado) },
                trailingIcon = if (e.busca.isNotEmpty()) ({ BotaoIcone("×", { e.busca = "" }, 18.sp, c.apagado) }) else null
            )
            // Padding after the horizontal scroll sits inside the scrolled content, so the edge
            // gaps scroll with the chips.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(start = 12.dp, end = 12.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The "__mais_pedidos" category is marked here only while the search is blank, so
                // typing a search un-highlights every chip; tapping it also clears the search.
                Chip("Mais pedidos", e.busca.isBlank() && e.categoria == "__mais_pedidos") {
                    e.categoria = "__mais_pedidos"; e.busca = ""
                }
                // A null menu shows only the "Mais pedidos" chip.
                e.cardapio?.categorias?.forEach { cat ->
                    Chip(cat.nome, e.busca.isBlank() && e.categoria == cat.id) { selecionarCategoria(e, cat) }
                }
            }
            Divisor()
        }
        val cardapio = e.cardapio
        if (cardapio == null) {
            Vazio("Carregando cardápio…")
        } else {
            // The filtered list is recomputed only when the menu, search text or category changes,
            // not on every recomposition.
            val vis = remember(cardapio, e.busca, e.categoria) { filtrar(cardapio.produtos, e.busca, e.categoria) }
            if (vis.isEmpty()) {
                Vazio("Nenhum produto encontrado.")
            } else {
                val dica: @Composable () -> Unit = {
                    Texto(
                        "Toque = +1 · Segure = observação ou complemento", Modifier.fillMaxWidth().padding(vertical = 8.dp), 12.sp,
                        color = c.apagado, textAlign = TextAlign.Center
                    )
                }
                if (largo) {
                    // For example, a 700dp width leaves 676dp after padding, which fits three
                    // 210dp columns with 8dp gaps.
                    LazyVerticalGrid(
                        GridCells.Adaptive(210.dp), Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) { itensGrade(vis, dica, e, this) }
                } else {
                    LazyColumn(Modifier.fillMaxSize()) { itensLista(vis, dica, e, this) }
                }
            }
        }
    }
}
