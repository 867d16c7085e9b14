package br.com.brimelix.comanda

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.brimelix.comanda.core.SituacaoMesa

private fun situacaoTexto(s: SituacaoMesa?, minutos: Int): String {
    val nome = when (s) {
        SituacaoMesa.LIVRE -> "Livre"
        SituacaoMesa.OCUPADA -> "Ocupada"
        SituacaoMesa.CONTA -> "Pediu a conta"
        // A null situation means the account has not loaded yet.
        null -> "Carregando…"
    }
    // Zero or negative minutes drop the elapsed-time suffix. For example, OCUPADA with 12 gives
    // "Ocupada · há 12 min".
    return if (minutos > 0) "$nome · há $minutos min" else nome
}

/** MESA OCUPADA. Largura total. */
@Composable
fun TelaConta(e: ComandaEstado) {
    val conta = e.conta
    val qtd = e.qtdCarrinho()
    // A null account or a null item list counts as no consumption, so pre-bill and closing stay
    // disabled while the account loads.
    val temConsumo = conta?.itens?.isNotEmpty() == true

    Column(Modifier.fillMaxSize()) {
        Barra(
            titulo = "Mesa ${e.mesaAtual} · conta",
            subtitulo = situacaoTexto(conta?.situacao, conta?.minutos ?: 0),
            onVoltar = e::voltar,
            acoes = {
                Botao("+ Itens", e::irParaAdicionar, altura = 36.dp, tamanhoFonte = 13.5.sp)
            },
        )

        // Corpo: ocupa o espaço restante entre a barra e o rodapé.
        Box(Modifier.weight(1f)) { ListaConta(e, false) }

        Rodape {
            // Unsent cart items take priority: the table can only be billed or closed once the
            // cart is empty.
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
