/*
 * Renders the table screens of the ordering app in Jetpack Compose: a narrow bill screen, a narrow
 * item-entry screen and a wide screen that puts the catalog beside the bill. All of them read one
 * shared ComandaEstado, which holds the loaded bill, the unsent cart, the search text and the
 * selected category. Taps either call its methods or assign its fields, and the screens recompose
 * from the new values. ListaConta stacks the cart rows above the items already sent. Catalogo
 * passes the menu through filtrar and shows it as a list or a grid depending on largo. Each footer
 * picks its send or close buttons from the cart quantity.
 */
package br.com.brimelix.comanda

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.brimelix.comanda.core.Categoria
import br.com.brimelix.comanda.core.ItemConta
import br.com.brimelix.comanda.core.Produto
import br.com.brimelix.comanda.core.SituacaoMesa

/**
 * A null status means the bill has not loaded yet. Minutes are appended only when positive:
 * OCUPADA with 12 gives "Ocupada · há 12 min", while 0 gives just "Ocupada".
 */
private fun situacaoTexto(s: SituacaoMesa?, minutos: Int): String {
    val nome = when (s) {
        SituacaoMesa.LIVRE -> "Livre"
        SituacaoMesa.OCUPADA -> "Ocupada"
        SituacaoMesa.CONTA -> "Pediu a conta"
        null -> "Carregando…"
    }
    return if (minutos > 0) "$nome · há $minutos min" else nome
}

/** MESA OCUPADA. Largura total. */
@Composable
fun TelaConta(e: ComandaEstado) {
    val conta = e.conta
    val qtd = e.qtdCarrinho()
    // The comparison with true is false both for a null bill and for an empty list, so pre-bill
    // printing and closing stay disabled until at least one item has been sent.
    val temConsumo = conta?.itens?.isNotEmpty() == true

    Column(Modifier.fillMaxSize()) {
        // When conta is null, minutes default to 0, so the subtitle shows only the loading label.
        Barra(
            titulo = "Mesa ${e.mesaAtual} · conta",
            subtitulo = situacaoTexto(conta?.situacao, conta?.minutos ?: 0),
            onVoltar = e::voltar,
            acoes = {
                Botao("+ Itens", e::irParaAdicionar, altura = 36.dp, tamanhoTexto = 13.5.sp)
            },
        )

        // Corpo: ocupa o espaço restante entre a barra e o rodapé.
        Box(Modifier.weight(1f)) { ListaConta(e, false) }

        // Unsent items take priority. While qtd is above zero the footer offers only adding and
        // sending, for example "Enviar 3 · total of the cart", and printing or closing return only
        // once the cart is empty.
        Rodape {
            if (qtd > 0) {
                Botao("+ Produtos", e::irParaAdicionar)
                Botao(
                    "Enviar $qtd · ${moeda(e.totalCarrinho())}",
                    e::enviar,
                    estilo = EstiloBotao.PRIMARIO,
                    modifier = Modifier.weight(1f),
                )
            } else {
                Botao(
                    "Imprimir pré-conta",
                    e::preConta,
                    habilitado = temConsumo,
                    modifier = Modifier.weight(1f),
                )
                Botao(
                    "Fechar mesa",
                    e::iniciarFechamento,
                    estilo = EstiloBotao.PRIMARIO,
                    habilitado = temConsumo,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
fun TelaAdicionar(e: ComandaEstado) {
    // The value is fixed at false, so this screen always gets the single-column list form of the
    // catalog.
    val largo = false
    val qtd = e.qtdCarrinho()
    Column(Modifier.fillMaxSize()) {
        // Back goes through voltarMesas here, while TelaConta uses voltar.
        Barra("Mesa ${e.mesaAtual}", "Lançar itens", { e.voltarMesas() }, acoes = { ChipUsuario(e) })
        Catalogo(e, largo, Modifier.weight(1f))
        Rodape {
            // Conta já lançada somada ao carrinho ainda não enviado
            val pend = (e.conta?.subtotal ?: 0.0) + e.totalCarrinho()
            // Worked example: a sent subtotal of 40.0 plus a cart of 12.5 shows 52.5. A bill that
            // is still null counts as 0.0, so with an empty cart the label drops the amount.
            Botao(if (pend > 0) "Conferir conta · ${moeda(pend)}" else "Conferir conta", { e.irParaConta() })
            // The label drops the count at zero, and qtd > 0 is passed as the last positional
            // argument alongside the primary style.
            Botao(if (qtd > 0) "Enviar $qtd" else "Enviar", { e.enviar() },
                Modifier.weight(1f), EstiloBotao.PRIMARIO, qtd > 0)
        }
    }
}

// Tela da mesa no layout largo: barra no topo, catálogo à esquerda e a conta com os botões de ação à direita.
@Composable
fun TelaMesaLarga(e: ComandaEstado) {
    val c = LocalCores.current
    val conta = e.conta
    val qtd = e.qtdCarrinho()

    Column(Modifier.fillMaxSize()) {
        // This reuses the same subtitle rule as the narrow bill screen, including the loading
        // label for a null bill.
        val status = situacaoTexto(conta?.situacao, conta?.minutos ?: 0)
        Barra(
            titulo = "Mesa ${e.mesaAtual}",
            subtitulo = status,
            onVoltar = { e.voltarMesas() },
        ) {
            // Unlike the narrow bill screen, this pre-bill button is built without a habilitado
            // argument.
            Botao("Pré-conta", { e.preConta() }, altura = 36.dp, tamanhoTexto = 13.5.sp)
            ChipUsuario(e)
        }

        Row(
            Modifier.weight(1f).fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            // Catálogo é a coluna principal.
            Catalogo(e, largo = true, Modifier.weight(1f).fillMaxHeight())

            // A 1dp vertical rule in the line color separates the catalog from the bill column.
            Box(Modifier.width(1.dp).fillMaxHeight().background(c.linha))

            // Coluna da conta, com largura fixa.
            Column(
                Modifier.width(380.dp).fillMaxHeight().background(c.fundo)
            ) {
                // The list takes the column's remaining height, so the action buttons below stay
                // pinned to the bottom however long the bill grows.
                Box(Modifier.weight(1f)) { ListaConta(e, largo = true) }
                // Botões de ação
                Column(
                    Modifier.fillMaxWidth().background(c.painel),
                ) {
                    Divisor()
                    Column(
                        Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        if (qtd > 0) {
                            // The send button exists only while the cart has items. The label
                            // switches between singular and plural: 1 gives "Enviar 1 item" and 2
                            // gives "Enviar 2 itens".
                            Botao(
                                texto = "Enviar ${qtd} ${if (qtd > 1) "itens" else "item"} · ${moeda(e.totalCarrinho())}",
                                aoClicar = { e.enviar() },
                                modifier = Modifier.fillMaxWidth(),
                                estilo = EstiloBotao.PRIMARIO,
                                altura = 54.dp,
                            )
                        }
                        // Worked example: a subtotal of 85.0 shows "Fechar conta · 85.0 formatted
                        // by moeda", while a null bill or zero subtotal leaves the plain label.
                        val totalConta = conta?.subtotal ?: 0.0
                        // The button is demoted to NORMAL while unsent items exist, so only the
                        // send button looks primary. It is enabled only when sent items exist.
                        Botao(
                            texto = if (totalConta > 0) "Fechar conta · ${moeda(totalConta)}" else "Fechar conta",
                            aoClicar = { e.iniciarFechamento() },
                            estilo = if (qtd > 0) EstiloBotao.NORMAL else EstiloBotao.PRIMARIO,
                            modifier = Modifier.fillMaxWidth(),
                            altura = 54.dp,
                            habilitado = conta?.itens?.isNotEmpty() == true,
                        )
                    }
                }
            }
        }
    }
}

/** Cabeçalho de seção: título à esquerda, valor à direita. */
@Composable
private fun Secao(titulo: String, valor: String) {
    // Title and value sit on the same top-aligned row. Giving the title weight 1 pushes the value
    // to the right edge.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 14.dp, end = 12.dp, bottom = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Rotulo(titulo, Modifier.weight(1f))
        Rotulo(valor)
    }
}

@Composable
fun ListaConta(e: ComandaEstado, largo: Boolean) {
    val c = LocalCores.current
    val conta = e.conta
    val carrinho = e.carrinho()
    // Keys get different prefixes, "c-" for the cart and "e-" for sent items, because both kinds
    // share this one LazyColumn and Compose requires every key in it to be unique.
    LazyColumn(Modifier.fillMaxSize()) {
        // Itens do carrinho, ainda não enviados.
        if (carrinho.isNotEmpty()) {
            item(key = "sec-novo") { Secao("A enviar", moeda(e.totalCarrinho())) }
            items(carrinho.size, key = { "c-" + carrinho[it].chave }) { i ->
                LinhaCarrinho(e, carrinho[i])
            }
        }
        // Consumo já enviado ao PDV + total.
        when {
            // The branches are checked in order. When the bill is loaded with no sent items but
            // the cart has items, no branch matches, so only the cart section appears above.
            conta == null -> item(key = "carregando") { Carregando("Abrindo mesa…") }
            conta.itens.isEmpty() && carrinho.isEmpty() ->
                item(key = "vazio") {
                    // The empty-state hint names the side catalog in the wide layout and the "+
                    // Itens" button otherwise, matching where each screen lets the user add
                    // products.
                    Vazio(
                        if (largo) "Mesa livre.\nToque nos produtos ao lado para lançar o primeiro item."
                        else "Mesa livre.\nToque em “+ Itens” para lançar o primeiro item.",
                    )
                }
            conta.itens.isNotEmpty() -> {
                item(key = "sec-env") { Secao("Enviados ao PDV", moeda(conta.subtotal)) }
                items(conta.itens.size, key = { "e-" + conta.itens[it].id }) { i ->
                    LinhaEnviada(conta.itens[i]) { e.folha = Folha.CancelarItem(conta.itens[i]) }
                }
                item(key = "total") {
                    LinhaValor(
                        "Consumo da mesa",
                        moeda(conta.subtotal),
                        Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        tamanhoTexto = 17.sp,
                        peso = FontWeight.ExtraBold,
                    )
                }
            }
        }
        // The hint appears only while there are unsent items, and it is placed after the sent
        // section.
        if (carrinho.isNotEmpty()) {
            item(key = "dica") {
                Texto(
                    "Itens “a enviar” ainda não estão no PDV: altere ou remova à vontade.",
                    Modifier.padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 16.dp),
                    tamanho = 12.sp,
                    cor = c.apagado,
                )
            }
        }
    }
}

// Junta complementos e observação, omitindo as partes vazias.
private fun descricao(complementos: List<String>, observacao: String): String =
    listOf(complementos.joinToString(", "), if (observacao.isBlank()) "" else "Obs: $observacao")
        .filter { it.isNotEmpty() }.joinToString(" · ")

@Composable
private fun LinhaCarrinho(e: ComandaEstado, item: ItemCarrinho) {
    val cores = LocalCores.current
    val marca = cores.marca
    // Faixa na cor da marca na borda esquerda.
    val faixa: DrawScope.() -> Unit = remember(marca) {
        {
            // This paints a 3dp strip at the left edge over the full row height, behind the padded
            // content.
            drawRect(color = marca, size = Size(3.dp.toPx(), size.height))
        }
    }
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(cores.novoFundo)
                .drawBehind(faixa)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The counter changes the cart line by its chave, in steps of -1 and +1 through
            // alterarItem.
            Contador(item.quantidade, { e.alterarItem(item.chave, -1) }, { e.alterarItem(item.chave, 1) }, true)
            Column(Modifier.weight(1f)) {
                Texto(item.produto.nome, maxLinhas = 2)
                val nomes = item.opcoes.map { it.nome }
                val det = descricao(nomes, item.observacao)
                // The detail line is skipped entirely when there are neither options nor a note.
                if (det.isNotEmpty()) Texto(det, tamanho = 12.sp, cor = cores.apagado, maxLinhas = 2)
            }
            Texto(moeda(item.total), tamanho = 14.5.sp, peso = FontWeight.ExtraBold)
        }
        Divisor()
    }
}

@Composable
private fun LinhaEnviada(item: ItemConta, aoClicar: () -> Unit) {
    val c = LocalCores.current
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .background(c.cartao)
                .clickable(onClick = aoClicar)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The minimum width of 30dp keeps item names aligned when quantities have different
            // lengths.
            Texto(quantidade(item.quantidade) + "×", Modifier.widthIn(min = 30.dp), peso = FontWeight.ExtraBold)
            Column(Modifier.weight(1f)) {
                Texto(item.nome, maxLinhas = 2)
                val desc = descricao(item.complementos, item.observacao)
                // The seller is always shown. With complements ["Bacon"] and a blank note the line
                // reads "Bacon · " followed by the seller, and with neither it is the seller
                // alone.
                Texto(if (desc.isEmpty()) item.vendedor else "$desc · ${item.vendedor}", tamanho = 12.sp, cor = c.apagado, maxLinhas = 2)
            }
            Texto(moeda(item.total), tamanho = 14.5.sp, peso = FontWeight.ExtraBold)
        }
        Divisor()
    }
}

private fun filtrar(produtos: List<Produto>, busca: String, categoria: String?): List<Produto> {
    val b = normalizar(busca.trim())
    return when {
        // A non-blank search overrides the category, so it looks across every product. The code is
        // normalized too ("C10" as "c10"), and must start with the normalized search text.
        b.isNotEmpty() -> produtos.filter { normalizar(it.nome).contains(b) || normalizar(it.codigo).startsWith(b) }
        // With no marked products, the "most ordered" tab falls back to the whole list
        categoria == "__mais_pedidos" -> produtos.filter { it.maisPedido }.ifEmpty { produtos }
        else -> produtos.filter { it.categoriaId == categoria }
    }
}

/** Catálogo: busca fixa + chips de categoria + lista ou grade (quando largo). */
@Composable
fun Catalogo(e: ComandaEstado, largo: Boolean, modifier: Modifier = Modifier) {
    val c = LocalCores.current
    Column(modifier) {
        Column(Modifier.fillMaxWidth().background(c.painel)) {
            // The field writes straight into e.busca, which feeds the remembered filter below. The
            // clear icon exists only while there is text.
            Campo(
                e.busca, { e.busca = it }, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                placeholder = "Buscar por nome ou código", alturaMin = 46.dp, tamanhoFonte = 15.5.sp,
                leadingIcon = { IconeBusca(c.apagado) },
                trailingIcon = if (e.busca.isNotEmpty()) ({ BotaoIcone("×", { e.busca = "" }, 18.sp, c.apagado) }) else null
            )
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(start = 12.dp, end = 12.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Chips count as selected only while the search is blank, so typing unhighlights
                // them all while e.categoria keeps its value. Picking a chip clears the search
                // again.
                Chip("Mais pedidos", e.busca.isBlank() && e.categoria == "__mais_pedidos") {
                    e.categoria = "__mais_pedidos"; e.busca = ""
                }
                // When the menu has not loaded, no category chips are drawn and only "Mais
                // pedidos" remains.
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
            // Filtering reruns only when the menu, the search or the category changes, and not on
            // every recomposition, such as a cart update.
            val vis = remember(cardapio, e.busca, e.categoria) { filtrar(cardapio.produtos, e.busca, e.categoria) }
            if (vis.isEmpty()) {
                Vazio("Nenhum produto encontrado.")
            } else {
                val dica: @Composable () -> Unit = {
                    Texto(
                        "Toque = +1 · Segure = observação ou complemento", Modifier.fillMaxWidth().padding(vertical = 8.dp), 12.sp,
                        cor = c.apagado, alinhamento = TextAlign.Center
                    )
                }
                // The adaptive grid fits as many columns of at least 210dp as the width allows, so
                // about 450dp of usable width gives two columns.
                if (largo) {
                    LazyVerticalGrid(
                        GridCells.Adaptive(210.dp), Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) { catalogoGrade(vis, dica, e) }
                } else {
                    LazyColumn(Modifier.fillMaxSize()) { catalogoLista(vis, dica, e) }
                }
            }
        }
    }
}

// Choosing a category clears the current search.
private fun selecionarCategoria(estado: ComandaEstado, categoria: Categoria) {
    estado.categoria = categoria.id
    estado.busca = ""
}

/**
 * The hint item spans maxLineSpan, so it fills a whole grid row instead of taking one product
 * cell.
 */
private fun LazyGridScope.catalogoGrade(produtos: List<Produto>, dica: @Composable () -> Unit, estado: ComandaEstado) {
    // The hint spans the whole row above the products.
    item(span = { GridItemSpan(maxLineSpan) }) { dica() }
    // Product ids serve as keys, so they must be unique within the filtered list.
    items(produtos.size, key = { produtos[it].id }) { index ->
        LinhaProduto(estado, produtos[index], true)
    }
}

private fun LazyListScope.catalogoLista(produtos: List<Produto>, dica: @Composable () -> Unit, estado: ComandaEstado) {
    item { dica() }
    // The list form puts the hint as its first row, then one full-width row per product.
    items(produtos.size, key = { produtos[it].id }) { index ->
        LinhaProduto(estado, produtos[index], false)
    }
}

@Composable
private fun LinhaProduto(e: ComandaEstado, p: Produto, largo: Boolean) {
    val c = LocalCores.current
    val vibrar = LocalHapticFeedback.current
    // q is the number of units of this product in the cart. It drives the badge color, the badge
    // text and whether the minus button appears.
    val q = e.qtdDoProduto(p.id)
    val forma = RoundedCornerShape(10.dp)
    Row(
        // Borda só no largo (card por linha); o fundo vale para os dois modos.
        Modifier.fillMaxWidth()
            .then(
                if (largo) Modifier.clip(forma).border(1.dp, c.linha, forma)
                else Modifier
            )
            .background(c.cartao)
            // Toque acrescenta o produto; toque longo vibra e abre o produto segurado.
            .combinedClickable(
                onClick    = { e.tocarProduto(p) },
                onLongClick = { vibrar.performHapticFeedback(HapticFeedbackType.LongPress); e.segurarProduto(p) },
            )
            // Altura mínima maior no largo; o card cresce com o conteúdo.
            .heightIn(min = if (largo) 66.dp else 58.dp)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Indicador: mostra a QUANTIDADE de unidades deste produto (ou um "+" quando 0).
        Box(
            Modifier.size(30.dp).clip(RoundedCornerShape(8.dp))
                .background(if (q > 0) c.marca else c.suave),
            contentAlignment = Alignment.Center,
        ) {
            // The badge shows the unit count on the brand color once the product is in the cart,
            // and a muted "+" otherwise.
            Texto(
                if (q > 0) q.toString() else "+",
                tamanho = 14.sp, peso = FontWeight.ExtraBold,
                cor  = if (q > 0) Color.White else c.apagado,
            )
        }
        Column(Modifier.weight(1f)) {
            Texto(p.nome, maxLinhas = 2)
            // Sub-linha: com grupo obrigatório mostra "escolher X"; senão o nome do primeiro
            // grupo; sem grupo, só o código.
            val obrig = p.grupos.firstOrNull { it.obrigatorio }
            // A required group wins over position. Groups [Molho optional, Ponto required] give
            // "escolher ponto", [Molho] alone gives "molho", and no groups leave only the code.
            val sub = obrig?.let { "escolher ${it.nome.lowercase()}" } ?: p.grupos.firstOrNull()?.nome?.lowercase()
            Texto(if (sub != null) "${p.codigo} · $sub" else p.codigo, tamanho = 12.sp, cor = c.apagado, maxLinhas = 1)
        }
        // Preço unitário do item.
        Texto(moeda(p.preco), tamanho = 14.5.sp, peso = FontWeight.ExtraBold)
        // Botão "−" (só quando há quantidade > 0).
        if (q > 0) {
            // The minus box has its own clickable, so a tap on it goes to diminuirProduto instead
            // of the row's onClick that adds a unit.
            Box(
                Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).background(c.cartao)
                    .border(1.dp, c.linha, RoundedCornerShape(8.dp))
                    .clickable(onClick = { diminuirProduto(e, p) }),
                contentAlignment = Alignment.Center,
            ) { Texto("−", tamanho = 19.sp, peso = FontWeight.ExtraBold) }
        }
    }
}

// Repassa ao estado a diminuição da quantidade do produto tocado no catálogo.
private fun diminuirProduto(e: ComandaEstado, p: Produto) {
    e.diminuirProduto(p.id)
}
