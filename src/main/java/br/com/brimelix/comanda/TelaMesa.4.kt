package br.com.brimelix.comanda

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Cabeçalho de seção: título à esquerda, valor à direita. */
@Composable
private fun Secao(titulo: String, valor: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 14.dp, end = 12.dp, bottom = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) lets the title take the leftover width, which pushes the value to the right
        // edge.
        Rotulo(titulo, Modifier.weight(1f))
        Rotulo(valor)
    }
}

@Composable
fun ListaConta(e: ComandaEstado, largo: Boolean) {
    val c = localCores.current
    val conta = e.conta
    // The cart is read once, so item count and key lookups use the same list.
    val carrinho = e.carrinho()
    LazyColumn(Modifier.fillMaxSize()) {
        // Itens do carrinho, ainda não enviados.
        if (carrinho.isNotEmpty()) {
            item(key = "sec-novo") { Secao("A enviar", moeda(e.totalCarrinho())) }
            // The "c-" and "e-" prefixes keep cart keys and sent-item keys distinct from each
            // other and from the fixed section keys. LazyColumn rejects duplicate keys.
            items(carrinho.size, key = { "c-" + carrinho[it].chave }) { i ->
                ItemCarrinhoLinha(carrinho[i], e)
            }
        }
        // Consumo já enviado ao PDV + total.
        when {
            // The null case must come first. The later branches read conta.itens without a null
            // check.
            conta == null -> item(key = "carregando") { Carregando("Abrindo mesa…") }
            // The empty message appears only when the cart is empty too. With cart items and
            // nothing sent, this section shows nothing.
            conta.itens.isEmpty() && carrinho.isEmpty() ->
                item(key = "vazio") {
                    Vazio(
                        if (largo) "Mesa livre.\nToque nos produtos ao lado para lançar o primeiro item."
                        else "Mesa livre.\nToque em “+ Itens” para lançar o primeiro item.",
                    )
                }
            conta.itens.isNotEmpty() -> {
                item(key = "sec-env") { Secao("Enviados ao PDV", moeda(conta.subtotal)) }
                items(conta.itens.size, key = { "e-" + conta.itens[it].id }) { i ->
                    ItemContaLinha(conta.itens[i], e)
                }
                item(key = "total") {
                    LinhaValor(
                        "Consumo da mesa",
                        moeda(conta.subtotal),
                        Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        valueSize = 17.sp,
                        emphasis = androidx.compose.ui.text.font.FontWeight.ExtraBold,
                    )
                }
            }
        }
        if (carrinho.isNotEmpty()) {
            item(key = "dica") {
                Texto(
                    "Itens “a enviar” ainda não estão no PDV: altere ou remova à vontade.",
                    Modifier.padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 16.dp),
                    fontSize = 12.sp,
                    color = c.apagado,
                )
            }
        }
    }
}
