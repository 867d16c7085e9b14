package br.com.brimelix.comanda

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun TelaAdicionar(e: ComandaEstado) {
    val largo = false
    val qtd = e.qtdCarrinho()
    Column(Modifier.fillMaxSize()) {
        Barra("Mesa ${e.mesaAtual}", "Lançar itens", { e.voltarMesas() }, direita = { ChipUsuario(e) })
        Catalogo(e, largo, Modifier.weight(1f))
        Rodape {
            // Conta já lançada somada ao carrinho ainda não enviado
            val pend = (e.conta?.subtotal ?: 0.0) + e.totalCarrinho()
            // With no account and an empty cart the total is zero, so the label leaves out the
            // amount.
            Botao(if (pend > 0) "Conferir conta · ${moeda(pend)}" else "Conferir conta", { e.irParaConta() })
            // The label and the last argument both use qtd, read once above.
            Botao(if (qtd > 0) "Enviar $qtd" else "Enviar", { e.enviar() },
                Modifier.weight(1f), EstiloBotao.PRIMARIO, qtd > 0)
        }
    }
}
