package br.com.brimelix.comanda

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Texto em link, para ações de menor destaque. */
@Composable
private fun LinkTexto(texto: String, aoClicar: () -> Unit) {
    Texto(texto, fontSize = 13.sp, fontWeight = FontWeight.Bold,
          color = localCores.current.marca,
          modifier = Modifier.clip(RoundedCornerShape(8.dp))
              .clickable(onClick = aoClicar).padding(horizontal = 2.dp, vertical = 6.dp))
}

/** Faixa com a situação da conexão com o PDV (demonstração, conectado, sem conexão ou não pareado). */
@Composable
private fun SituacaoConexao(e: ComandaEstado) {
    val c = localCores.current
    // A null gateway counts as not demo.
    val demo = e.gateway?.demonstracao == true
    val cred = e.credencial
    // Order matters: demo mode wins even with a credential, so a paired device in demo still shows
    // the demo text. An unpaired device never reads the connection flag.
    val (texto, ok) = when {
        demo -> "Modo demonstração (sem PDV)" to true
        // A blank store name falls back to "loja" so the label never starts with an empty name.
        cred != null && e.conectado -> "PDV: ${cred.nomeLoja.ifBlank { "loja" }} · ${cred.ip}" to true
        cred != null -> "Sem conexão com o PDV (${cred.ip})" to false
        else -> "Aparelho não pareado" to false
    }
    // Demo reports ok as true but takes the warning colours, so checking ok alone would paint it
    // green.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(if (demo) c.avisoFundo else if (ok) c.okFundo else c.erroFundo)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Same priority as the background, so dot and text always match the band.
        val l = if (demo) c.aviso else if (ok) c.ok else c.erro
        Box(Modifier.size(8.dp).clip(CircleShape).background(l))
        Texto(texto, fontSize = 13.sp, color = l, maxLines = 2)
    }
}
