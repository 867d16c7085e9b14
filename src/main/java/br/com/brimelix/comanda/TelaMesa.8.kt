package br.com.brimelix.comanda

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.Composable
import br.com.brimelix.comanda.core.Categoria
import br.com.brimelix.comanda.core.Produto

// Choosing a category clears the current search.
private fun selecionarCategoria(estado: ComandaEstado, categoria: Categoria) {
    estado.categoria = categoria.id
    estado.busca = ""
}

private fun LazyGridScope.catalogoGrade(produtos: List<Produto>, dica: @Composable () -> Unit, estado: ComandaEstado) {
    // The hint spans the whole row above the products.
    item(span = { GridItemSpan(maxLineSpan) }) { dica() }
    // Keys come from product ids, so ids must be unique within the list, since Compose lazy
    // layouts reject duplicate keys.
    items(produtos.size, key = { produtos[it].id }) { index ->
        BotaoProduto(produtos[index]) { estado.adicionarItem(produtos[index]) }
    }
}

private fun LazyListScope.catalogoLista(produtos: List<Produto>, dica: @Composable () -> Unit, estado: ComandaEstado) {
    item { dica() }
    // Same keying as the grid: ids must be unique, and item state follows its product when the
    // list reorders.
    items(produtos.size, key = { produtos[it].id }) { index ->
        LinhaProduto(produtos[index]) { estado.adicionarItem(produtos[index]) }
    }
}
