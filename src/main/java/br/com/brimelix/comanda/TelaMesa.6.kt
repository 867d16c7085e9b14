package br.com.brimelix.comanda

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.brimelix.comanda.core.ItemConta
import br.com.brimelix.comanda.core.Produto

@Composable
private fun LinhaEnviada(item: ItemConta, aoClicar: () -> Unit) {
    val c = LocalCores.current
    Column {
        // Background and clickable come before padding, so the padded area is also tinted and
        // tappable.
        Row(
            Modifier
                .fillMaxWidth()
                .background(c.cartao)
                .clickable(onClick = aoClicar)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The minimum width keeps the name column starting at the same spot on every row.
            Texto(quantidade(item.quantidade) + "×", Modifier.widthIn(min = 30.dp), weight = FontWeight.ExtraBold)
            Column(Modifier.weight(1f)) {
                Texto(item.nome, maxLines = 2)
                val desc = descricao(item.complementos, item.observacao)
                // With no complements or note, only the seller is shown, so the line never starts
                // with a separator.
                Texto(if (desc.isEmpty()) item.vendedor else "$desc · ${item.vendedor}", sp = 12.sp, cor = c.apagado, maxLines = 2)
            }
            Texto(moeda(item.total), sp = 14.5.sp, weight = FontWeight.ExtraBold)
        }
        Divisor()
    }
}

private fun filtrar(produtos: List<Produto>, busca: String, categoria: String?): List<Produto> {
    // Trimming first lets a whitespace-only search fall through to the category filter.
    val b = normalizar(busca.trim())
    return when {
        // A non-blank search overrides the category, so it looks across every product. The code is
        // matched as a prefix of the normalized search text.
        b.isNotEmpty() -> produtos.filter { normalizar(it.nome).contains(b) || it.codigo.startsWith(b) }
        // With no marked products, the "most ordered" tab falls back to the whole list
        categoria == "__mais_pedidos" -> produtos.filter { it.maisPedido }.ifEmpty { produtos }
        else -> produtos.filter { it.categoriaId == categoria }
    }
}
