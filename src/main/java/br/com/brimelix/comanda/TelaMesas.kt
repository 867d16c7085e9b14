/*
 * Draws the tables screen: a header with the occupied count, a table-number field with Open
 * button, filter chips, and a grid of table cards with a colour legend. The panel is read from
 * `e.painel` on every recomposition and refreshed periodically in the background. Typed numbers
 * and taps on cards go to `e.abrirMesa`, long presses go to `e.menuMesa`, and each card's badge
 * count comes from `e.qtdCarrinho`. `Ficha` draws one card and `Legenda` explains the card
 * colours, so the two must use the same colour pairs.
 */
package br.com.brimelix.comanda

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.brimelix.comanda.core.Mesa
import br.com.brimelix.comanda.core.PainelMesas
import br.com.brimelix.comanda.core.SituacaoMesa
import kotlinx.coroutines.delay

@Composable
fun TelaMesas(e: ComandaEstado, largo: Boolean) {
    val c = LocalCores.current

    val painel: PainelMesas? = e.painel

    // The typed number is kept only while this screen stays composed, whereas the chosen filter is
    // saved and survives activity recreation.
    var numero by remember { mutableStateOf("") }
    var filtro by rememberSaveable { mutableStateOf(Filtro.TODAS) }

    // Atualiza o painel de mesas a cada 10 s enquanto a tela estiver visível
    LaunchedEffect(Unit) {
        // Keyed on Unit, the loop starts once and is not restarted by recompositions; it ends when
        // the screen leaves composition, and the first refresh happens only after the first 10 s
        // wait.
        while (true) {
            delay(10_000)
            e.atualizarMesas(true)
        }
    }

    // Shared by the keyboard Go action and the Open button. Because input is limited to at most
    // four digits, parsing fails only on an empty field, for example "0042" opens table 42. The
    // field is cleared before opening, and the trailing Unit gives the lambda the `() -> Unit`
    // type both callbacks take.
    val abrirNumero = {
        val n = numero.toIntOrNull()
        if (n == null) {
            e.avisar("Digite o número da mesa.", true)
        } else {
            numero = ""
            e.abrirMesa(n, largo)
        }
        Unit
    }

    Column(Modifier.fillMaxSize()) {
        // Anything not LIVRE counts as occupied, so tables that asked for the bill (CONTA) are
        // included; while the panel is still null the subtitle shows the loading text instead.
        val ocupadas = painel?.mesas?.count { it.situacao != SituacaoMesa.LIVRE } ?: 0
        Barra(
            titulo = "Mesas",
            subtitulo = if (painel == null) "Carregando…" else "$ocupadas ocupadas de ${painel.mesas.size}",
            inicio = ComposableSingletonsTelaMesasKt.logo,
            acoes = {
                BotaoIcone("⟳", { e.atualizarMesas() }, 20.sp, c.apagado)
                ChipUsuario(e)
            },
        )

        Column(
            Modifier.fillMaxWidth().background(c.painel),
        ) {
            // Takes a Modifier so the wide layout can give the field row a fixed 340 dp while the
            // narrow layout stretches it to full width.
            val campo: @Composable (Modifier) -> Unit = { mod ->
                Row(
                    mod,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Campo(
                        valor = numero,
                        onMudou = { v -> numero = v.filter { it.isDigit() }.take(4) },
                        modifier = Modifier.weight(1f),
                        placeholder = "Nº da mesa",
                        teclado = KeyboardType.Number,
                        imeAcao = ImeAction.Go,
                        aoConcluir = abrirNumero,
                        tamanhoFonte = 17.sp,
                    )
                    Botao(
                        texto = "Abrir",
                        aoClicar = abrirNumero,
                        estilo = EstiloBotao.PRIMARIO,
                        altura = 50.dp,
                    )
                }
            }
            val filtros: @Composable () -> Unit = {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // One chip per Filtro entry, in declaration order; tapping a chip selects it
                    // and recomposes the grid filter below.
                    Filtro.entries.forEach { f ->
                        Chip(f.nome, filtro == f, { filtro = f })
                    }
                }
            }
            if (largo) {
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    campo(Modifier.width(340.dp))
                    filtros()
                }
            } else {
                Column(
                    Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    campo(Modifier.fillMaxWidth())
                    filtros()
                }
            }
            Divisor()
        }

        // The banner waits until the panel has loaded, so it never appears during the loading
        // state.
        if (painel != null && !painel.caixaAberto) {
            Faixa(
                "Nenhum caixa aberto no PDV. Você pode lançar itens; o fechamento fica bloqueado até abrirem o caixa.",
                modifier = Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp),
            )
        }

        if (painel == null) {
            Vazio("Carregando mesas…")
        } else {
            // OCUPADAS includes CONTA tables, matching the header count. The `when` covers every
            // Filtro value, so adding a filter needs a branch here.
            val lista = painel.mesas.filter { mesa ->
                when (filtro) {
                    Filtro.TODAS -> true
                    Filtro.OCUPADAS -> mesa.situacao != SituacaoMesa.LIVRE
                    Filtro.LIVRES -> mesa.situacao == SituacaoMesa.LIVRE
                    Filtro.CONTA -> mesa.situacao == SituacaoMesa.CONTA
                }
            }
            // Adaptive fits as many columns as the minimum width allows. For example, 376 dp left
            // after padding with 8 dp spacing gives (376+8)/(96+8) = 3 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(if (largo) 124.dp else 96.dp),
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(if (largo) 16.dp else 12.dp),
                verticalArrangement = Arrangement.spacedBy(if (largo) 10.dp else 8.dp),
                horizontalArrangement = Arrangement.spacedBy(if (largo) 10.dp else 8.dp),
            ) {
                // Spanning `maxLineSpan` makes the hint, the empty message and the legend each
                // fill a whole row whatever the column count is.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Texto(
                        "Toque na mesa para lançar · Segure a mesa para pré-conta, conferir consumo ou fechar",
                        Modifier.fillMaxWidth(),
                        12.sp,
                        cor = c.apagado,
                        alinhamento = TextAlign.Center,
                    )
                }
                // Keying by table number keeps each card's identity across refreshes and reorders;
                // numbers must be unique in `lista`, since lazy grids reject duplicate keys.
                items(lista, key = { it.numero }) { m ->
                    Ficha(
                        m,
                        e.qtdCarrinho(m.numero),
                        largo,
                        { e.menuMesa(m.numero) },
                        { e.abrirMesa(m.numero, largo) },
                    )
                }
                // With an empty list the message sits between the hint and the legend, and the
                // legend is still shown.
                if (lista.isEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Vazio("Nenhuma mesa neste filtro.")
                    }
                }
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Legenda()
                }
            }
        }
    }
}

/**
 * Card for one table. Fill and border follow its situation, a tap calls `aoClicar`, and a long
 * press vibrates before calling `aoSegurar`. A badge appears when `aEnviar` is positive.
 */
@Composable
private fun Ficha(m: Mesa, aEnviar: Int, largo: Boolean, aoSegurar: () -> Unit, aoClicar: () -> Unit) {
    val c = LocalCores.current
    val vibrar = LocalHapticFeedback.current
    val forma = RoundedCornerShape(12.dp)
    // These three colour pairs are repeated in Legenda's first three entries; changing one without
    // the other makes the legend disagree with the cards.
    val (fundo, borda) = when (m.situacao) {
        SituacaoMesa.LIVRE -> c.cartao to c.linha
        SituacaoMesa.OCUPADA -> c.ocupadaFundo to c.ocupadaLinha
        SituacaoMesa.CONTA -> c.avisoFundo to c.aviso
    }
    // Clipping before the background rounds the fill, and the click handler comes before the
    // padding so the whole card, padding included, reacts to touch.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = if (largo) 96.dp else 80.dp)
            .clip(forma)
            .background(fundo)
            .border(1.dp, borda, forma)
            .combinedClickable(
                onLongClick = {
                    vibrar.performHapticFeedback(HapticFeedbackType.LongPress)
                    aoSegurar()
                },
                onClick = aoClicar,
            )
            .padding(horizontal = 10.dp, vertical = 9.dp),
    ) {
        Column {
            Texto(m.numero.toString(), tamanho = 24.sp, peso = FontWeight.ExtraBold, maxLinhas = 1)
            // Free tables show only the label; total and elapsed minutes are shown only for
            // occupied or bill-requested tables.
            if (m.situacao == SituacaoMesa.LIVRE) {
                Texto("Livre", tamanho = 12.sp, cor = c.apagado)
            } else {
                Texto(moeda(m.total), tamanho = 14.sp, peso = FontWeight.ExtraBold, maxLinhas = 1)
                // A bill request appends " · conta" and switches the minutes line to bold in the
                // warning colour.
                val conta = m.situacao == SituacaoMesa.CONTA
                Texto(
                    "${m.minutos} min" + (if (conta) " · conta" else ""),
                    tamanho = 11.5.sp,
                    peso = if (conta) FontWeight.Bold else FontWeight.SemiBold,
                    cor = if (conta) c.aviso else c.apagado,
                    maxLinhas = 1,
                )
            }
        }
        // Drawn last inside the Box and aligned to the top-right corner, so the badge overlaps the
        // card text; zero or negative counts show nothing.
        if (aEnviar > 0) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .clip(RoundedCornerShape(6.dp))
                    .background(c.marca)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            ) {
                Texto(
                    "$aEnviar a enviar",
                    tamanho = 10.5.sp,
                    peso = FontWeight.ExtraBold,
                    cor = Color.White,
                    maxLinhas = 1,
                )
            }
        }
    }
}

/**
 * Horizontal, scrollable key of swatches, each a small rounded square with a matching border next
 * to its label.
 */
@Composable
internal fun Legenda() {
    val c = LocalCores.current
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(top = 4.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Each Triple is label, fill and border. "Não enviado" uses the brand colour for both fill
        // and border, matching the pending-items badge on the cards.
        listOf(
            Triple("Livre", c.cartao, c.linha),
            Triple("Ocupada", c.ocupadaFundo, c.ocupadaLinha),
            Triple("Pediu a conta", c.avisoFundo, c.aviso),
            Triple("Não enviado", c.marca, c.marca),
        ).forEach { (nome, fundo, borda) ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Box(
                    Modifier
                        .size(11.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(fundo)
                        .border(1.dp, borda, RoundedCornerShape(3.dp)),
                )
                Texto(nome, tamanho = 12.sp, cor = c.apagado, maxLinhas = 1)
            }
        }
    }
}
