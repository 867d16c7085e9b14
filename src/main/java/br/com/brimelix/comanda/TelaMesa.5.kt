package br.com.brimelix.comanda

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Junta complementos e observação, omitindo as partes vazias.
private fun descricao(complementos: List<String>, observacao: String): String =
    listOf(complementos.joinToString(", "), if (observacao.isBlank()) "" else "Obs: $observacao")
        .filter { it.isNotEmpty() }.joinToString(" · ")

@Composable
private fun LinhaCarrinho(e: ComandaEstado, item: ItemCarrinho) {
    val cores = LocalCores.current
    // Keyed on the brand color so the stripe lambda is rebuilt only when that color changes.
    val marca = cores.marca
    // Faixa na cor da marca na borda esquerda.
    val faixa: DrawScope.() -> Unit = remember(marca) {
        {
            // Drawn across the row's full height, padding included; 3.dp is converted to pixels
            // for the current density.
            drawRect(color = marca, size = Size(3.dp.toPx(), size.height))
        }
    }
    Column {
        // The background must come before drawBehind, or the fill would paint over the stripe.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(cores.novoFundo)
                .drawBehind(faixa)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Contador(item.quantidade, { e.reduzirQuantidade(item) }, { e.aumentarQuantidade(item) }, true)
            // Takes the leftover width, so the total keeps its natural size at the right edge.
            Column(Modifier.weight(1f)) {
                Texto(item.produto.nome, maxLinhas = 2)
                val nomes = item.opcoes.map { it.nome }
                val det = descricao(nomes, item.observacao)
                // With ["Bacon", "Queijo"] and "sem sal" this shows "Bacon, Queijo · Obs: sem
                // sal"; with neither, the line is skipped.
                if (det.isNotEmpty()) Texto(det, tamanho = 12.sp, cor = cores.apagado, maxLinhas = 2)
            }
            Texto(item.total.moeda(), tamanho = 14.5.sp, espessura = FontWeight.ExtraBold)
        }
        Divisor()
    }
}
