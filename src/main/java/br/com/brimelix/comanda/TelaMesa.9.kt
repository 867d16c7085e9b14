package br.com.brimelix.comanda

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.brimelix.comanda.core.Produto

@Composable
private fun LinhaProduto(e: ComandaEstado, p: Produto, largo: Boolean) {
    val c = localCores.current
    val vibrar = LocalHapticFeedback.current
    val q = e.qtdDoProduto(p.id)
    val forma = RoundedCornerShape(10.dp)
    // Modifier order matters: clip comes before background, so in wide mode the fill follows the
    // rounded corners. Clickable comes before padding, so the padding area also takes taps. The
    // minimum height is set before padding, so the 66/58 dp includes the 6 dp top and bottom
    // padding.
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
            Texto(
                if (q > 0) q.toString() else "+",
                size = 14.sp, weight = FontWeight.ExtraBold,
                cor  = if (q > 0) Color.White else c.apagado,
            )
        }
        // weight(1f) gives the name column the leftover width, which keeps the price and "−"
        // button at the right edge.
        Column(Modifier.weight(1f)) {
            Texto(p.nome, maxLinhas = 2)
            // Sub-linha: com grupo obrigatório mostra "escolher X"; senão o nome do primeiro
            // grupo; sem grupo, só o código.
            val obrig = p.grupos.firstOrNull { it.obrigatorio }
            // A required group wins even when it is not first in the list. For example, groups
            // [Molho, Ponto(required)] give "escolher ponto".
            val sub = obrig?.let { "escolher ${it.nome.lowercase()}" } ?: p.grupos.firstOrNull()?.nome?.lowercase()
            // sub is null only when the product has no groups.
            Texto(if (sub != null) "${p.codigo} · $sub" else p.codigo, size = 12.sp, cor = c.apagado, maxLinhas = 1)
        }
        // Preço unitário do item.
        Texto(moeda(p.preco), size = 14.5.sp, weight = FontWeight.ExtraBold)
        // Botão "−" (só quando há quantidade > 0).
        if (q > 0) {
            // This inner clickable takes the tap, so pressing "−" does not also reach the row's
            // add action.
            Box(
                Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).background(c.cartao)
                    .border(1.dp, c.linha, RoundedCornerShape(8.dp))
                    .clickable(onClick = { e.removerUnidades(p) }),
                contentAlignment = Alignment.Center,
            ) { Texto("−", size = 19.sp, weight = FontWeight.ExtraBold) }
        }
    }
}
