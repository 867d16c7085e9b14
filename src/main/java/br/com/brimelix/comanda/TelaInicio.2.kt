package br.com.brimelix.comanda

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.brimelix.comanda.core.Vendedor

// Draws the vendor selector: a header row that shows the chosen vendor and toggles the list,
// and, when open, a scrollable list of vendors where one can be picked.
@Composable
private fun SeletorVendedor(
    lista: List<Vendedor>,
    escolhido: Vendedor?,
    aberto: Boolean,
    aoAlternar: () -> Unit,
    aoEscolher: (Vendedor) -> Unit,
) {
    val c = localCores.current
    // Clip and border share one shape so the fill and the outline follow the same corners.
    val formaCard = RoundedCornerShape(10.dp)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Cabecalho do seletor — mostra o escolhido e abre/fecha a lista.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp).clip(formaCard)
                .background(c.cartao)
                .border(1.dp, if (aberto) c.marca else c.linha, formaCard)
                .clickable(onClick = aoAlternar)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Texto(
                escolhido?.nome ?: "Toque para escolher",
                modifier = Modifier.weight(1f),
                tamanhoSp = 16.sp,
                peso = if (escolhido == null) FontWeight.Medium else FontWeight.SemiBold,
                cor = if (escolhido == null) c.apagado else c.texto,
                maxLinhas = 1,
            )
            Texto(if (aberto) "▴" else "▾",
                tamanhoSp = 16.sp, cor = c.apagado)
        }

        // The scroll state lives inside this branch, so closing the list drops it and reopening
        // starts at the top.
        if (aberto) {
            // 280dp fits about five and a half 50dp rows (280 / 50 = 5.6). Longer lists scroll
            // inside the box.
            Column(
                modifier = Modifier.fillMaxWidth()
                    .heightIn(max = 280.dp)
                    .clip(formaCard)
                    .background(c.cartao)
                    .border(1.dp, c.linha, formaCard)
                    .verticalScroll(rememberScrollState())
            ) {
                // Rows are matched to the choice by id, not by object identity, so a separate copy
                // of the chosen vendor is still marked. With no choice, no row is marked.
                lista.forEachIndexed { i, vend ->
                    val ehEscolhido = vend.id == escolhido?.id
                    // Keyed on both the callback and the vendor, so each row keeps the same click
                    // lambda across recompositions and gets a new one only when either input
                    // changes.
                    val escolher = remember(aoEscolher, vend) { { aoEscolher(vend) } }
                    Row(
                        modifier = Modifier.fillMaxWidth().height(50.dp).clickable(onClick = escolher)
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Texto(
                            vend.nome, modifier = Modifier.weight(1f),
                            tamanhoSp = 15.5.sp,
                            peso = if (ehEscolhido) FontWeight.Bold else FontWeight.SemiBold,
                            cor = if (ehEscolhido) c.marca else c.texto,
                            maxLinhas = 1,
                        )
                        if (ehEscolhido) {
                            Texto("✓", tamanhoSp = 16.sp, peso = FontWeight.Bold, cor = c.marca)
                        }
                    }
                    // Dividers go only between rows, never after the last one. An empty list draws
                    // an empty box.
                    if (i < lista.lastIndex) Divisor()
                }
            }
        }
    }
}
