package br.com.brimelix.comanda

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Tela da mesa no layout largo: barra no topo, catálogo à esquerda e a conta com os botões de ação à direita.
@Composable
fun TelaMesaLarga(e: ComandaEstado) {
    val c = LocalCores.current
    val conta = e.conta
    val qtd = e.qtdCarrinho()

    Column(Modifier.fillMaxSize()) {
        // Without an account, the status gets a null situation and 0 minutes.
        val status = situacaoTexto(conta?.situacao, conta?.minutos ?: 0)
        Barra(
            titulo = "Mesa ${e.mesaAtual}",
            sub = status,
            onVoltar = { e.voltarMesas() },
        ) {
            Botao("Pré-conta", { e.preConta() }, altura = 36.dp, tamTexto = 13.5.sp)
            ChipUsuario(e)
        }

        Row(
            Modifier.weight(1f).fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            // Catálogo é a coluna principal.
            Catalogo(e, largo = true, Modifier.weight(1f).fillMaxHeight())

            Box(Modifier.width(1.dp).fillMaxHeight().background(c.linha))

            // Coluna da conta, com largura fixa.
            Column(
                Modifier.width(380.dp).fillMaxHeight().background(c.fundo)
            ) {
                // The weight lets the list take the height left over, which keeps the action
                // buttons pinned to the bottom of the column.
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
                        // The send button appears only while the cart has items. The label agrees
                        // in number: 1 gives "item", 3 gives "itens".
                        if (qtd > 0) {
                            Botao(
                                texto = "Enviar ${qtd} ${if (qtd > 1) "itens" else "item"} · ${moeda(e.totalCarrinho())}",
                                aoClicar = { e.enviar() },
                                largura = Modifier.fillMaxWidth(),
                                estilo = EstiloBotao.PRIMARIO,
                                altura = 54.dp,
                            )
                        }
                        val totalConta = conta?.subtotal ?: 0.0
                        // This button is primary only when there is no pending cart, so one
                        // primary action shows at a time. It is disabled while the account is null
                        // or has no items. A null or zero subtotal leaves the amount out of the
                        // label.
                        Botao(
                            texto = if (totalConta > 0) "Fechar conta · ${moeda(totalConta)}" else "Fechar conta",
                            aoClicar = { e.iniciarFechamento() },
                            estilo = if (qtd > 0) EstiloBotao.NORMAL else EstiloBotao.PRIMARIO,
                            largura = Modifier.fillMaxWidth(),
                            altura = 54.dp,
                            habilitado = conta?.itens?.isNotEmpty() == true,
                        )
                    }
                }
            }
        }
    }
}
