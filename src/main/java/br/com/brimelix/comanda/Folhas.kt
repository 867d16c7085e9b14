package br.com.brimelix.comanda

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.brimelix.comanda.core.ItemConta
import br.com.brimelix.comanda.core.Opcao
import br.com.brimelix.comanda.core.Produto

// Folhas modais: escolha guiada do produto (complementos, observação, quantidade), cancelamento de item
// já enviado, menu da mesa (pré-conta, conferir consumo, fechar mesa) e menu do usuário.

/** Sugestões de observação: tocar acrescenta no campo; a observação continua livre. */
private val observacoesRapidas = listOf("Sem cebola", "Sem sal", "Sem gelo", "Caprichar", "Para viagem")

@Composable
fun Folhas(e: ComandaEstado, folha: Folha, largo: Boolean) {
    when (folha) {
        is Folha.Complemento -> FolhaComplemento(e, folha.produto, largo)
        is Folha.CancelarItem -> FolhaCancelar(e, folha.item, largo)
        Folha.MenuMesa -> FolhaMenuMesa(e, largo)
        Folha.MenuUsuario -> FolhaUsuario(e, largo)
    }
}

@Composable
private fun FolhaComplemento(e: ComandaEstado, p: Produto, largo: Boolean) {
    val c = LocalCores.current
    // Estado re-inicia quando a folha troca de produto (chave = id) — sem resíduo entre produtos.
    var escolhidas by remember(p.id) { mutableStateOf(listOf<Opcao>()) }
    var obs by remember(p.id) { mutableStateOf("") }
    // Starts at 1. The 1..99 range is enforced only by the counter buttons below.
    var qtd by remember(p.id) { mutableIntStateOf(1) }

    // Validação em tempo real: o primeiro grupo abaixo do mínimo bloqueia "Adicionar" e vira o rótulo
    // do botão para o atendente saber o que falta.
    val pendente = p.grupos.firstOrNull { g ->
        g.opcoes.count { it in escolhidas } < g.minimo
    }
    // Preço por cópia: preço-base do produto + valores adicionais das opções escolhidas; o total do
    // item é o preço por cópia × quantidade.
    val porCopia = p.preco + escolhidas.sumOf { it.preco }
    // Example: base price 20 + options 3.5 = 23.5 per copy; with quantity 2 the button shows 47.
    val totalItem = porCopia * qtd

    FolhaBase(largo, p.nome, "${p.codigo} · ${moeda(p.preco)}", { e.folha = null }, {
        Botao("Cancelar", { e.folha = null })
        // While a group is below its minimum, the button stays disabled and shows that group's
        // name instead of the total.
        Botao(
            if (pendente == null) "Adicionar · ${moeda(totalItem)}" else "Escolha: ${pendente.nome.lowercase()}",
            { e.adicionarComEscolha(p, qtd, escolhidas, obs) },
            Modifier.weight(1f),
            EstiloBotao.PRIMARIO,
            habilitado = pendente == null,
        )
    }) {
        for (g in p.grupos) {
            val ehUnico = g.maximo == 1
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Texto(g.nome, peso = FontWeight.ExtraBold, tamanho = 13.sp)
                Texto(
                    "  " + (if (g.obrigatorio) "obrigatório" else "opcional") + (if (g.maximo > 1) " · até ${g.maximo}" else ""),
                    cor = c.apagado, tamanho = 13.sp,
                )
            }
            FlowRow(
                Modifier.padding(top = 6.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (op in g.opcoes) {
                    val ativo = op in escolhidas
                    BotaoOpcao(
                        nome = op.nome + (if (op.preco > 0) " +" + moeda(op.preco) else ""),
                        ativo = ativo,
                        aoTocar = {
                            escolhidas = if (ehUnico) {
                                // Grupo de opção única: trocar (tocar a ativa desmarca, se opcional).
                                if (ativo && !g.obrigatorio) escolhidas - op
                                else escolhidas.filterNot { it in g.opcoes } + op
                            } else {
                                // Deselecting is always allowed. Once the group has reached its
                                // maximum, tapping another option changes nothing until one is
                                // removed.
                                if (ativo) escolhidas - op
                                else if (escolhidas.count { it in g.opcoes } < g.maximo) escolhidas + op
                                else escolhidas
                            }
                        },
                    )
                }
            }
        }
        // Observação rápida + campo livre (até 140 caracteres).
        Texto("Observação", peso = FontWeight.ExtraBold, tamanho = 13.sp, modifier = Modifier.padding(top = 8.dp))
        FlowRow(
            Modifier.padding(top = 6.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (rapida in observacoesRapidas) {
                BotaoOpcao(
                    nome = rapida,
                    ativo = false,
                    aoTocar = { obs = (if (obs.isBlank()) rapida else obs + ", " + rapida).take(140) },
                    true,
                )
            }
        }
        Campo(
            obs, { s -> obs = s.take(140) }, Modifier.fillMaxWidth(),
            placeholder = "Escreva uma observação", alturaMin = 64.dp, tamanhoFonte = 15.sp, singleLine = false,
        )
        // Quantidade entre 1 e 99; o total no botão reflete a multiplicação.
        Row(
            Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Texto("Quantidade", modifier = Modifier.weight(1f))
            Contador(
                qtde = qtd,
                aoMenos = { if (qtd > 1) qtd-- },
                aoMais = { if (qtd < 99) qtd++ },
            )
        }
    }
}

@Composable
private fun FolhaCancelar(e: ComandaEstado, item: ItemConta, largo: Boolean) {
    val c = LocalCores.current
    // Item já gravado no PDV: cancelar exige a senha de um supervisor.
    var senha by remember(item.id) { mutableStateOf("") }
    // The button and the keyboard's done action share this lambda, so both send the same password
    // to cancelarItem.
    val confirmar = { e.cancelarItem(item, senha) }
    FolhaBase(
        largo,
        "Item já enviado",
        "${quantidade(item.quantidade)}× ${item.nome} · lançado por ${item.vendedor}",
        { e.folha = null },
        {
            Botao("Voltar", { e.folha = null }, Modifier.weight(1f))
            Botao("Cancelar item", confirmar, Modifier.weight(1f), EstiloBotao.PERIGO)
        },
    ) {
        Texto(
            "Este item já está gravado no PDV. O vendedor não cancela item enviado: é preciso a senha " +
                "de um supervisor, como no caixa.",
            tamanho = 14.sp, cor = c.apagado, modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
        )
        Rotulo("Senha do supervisor", Modifier.padding(bottom = 6.dp))
        Campo(
            senha, { senha = it }, Modifier.fillMaxWidth(),
            teclado = KeyboardType.Password, protegido = true, aoConcluir = confirmar,
        )
    }
}

@Composable
private fun FolhaMenuMesa(e: ComandaEstado, largo: Boolean) {
    // Pré-conta, conferência e fechamento só se habilitam com consumo; sem conta carregada, vale a
    // ocupação da mesa.
    val conta = e.conta
    // With a loaded account, only its items count, so a loaded but empty account disables the
    // actions even on an occupied table. Before the account arrives, occupancy alone decides.
    val temConsumo = conta?.itens?.isNotEmpty() ?: !e.mesaLivre()
    val descricao = when {
        conta != null && conta.itens.isNotEmpty() -> "Consumo ${moeda(conta.subtotal)}"
        // When the account is still null but the table is occupied, this falls through to
        // "Carregando consumo…" while the actions are already enabled.
        !temConsumo -> "Mesa livre · sem consumo"
        else -> "Carregando consumo…"
    }
    FolhaBase(largo, "Mesa ${e.mesaAtual}", descricao, { e.folha = null }, {
        Botao("Voltar", { e.folha = null }, Modifier.weight(1f))
    }) {
        ItemMenu("Pré-conta", { e.preConta() }, "imprime direto", habilitado = temConsumo)
        ItemMenu("Conferir consumo", { e.conferirConsumo() }, "na tela", habilitado = temConsumo)
        ItemMenu("Fechar mesa", { e.iniciarFechamento() }, habilitado = temConsumo)
    }
}

@Composable
private fun FolhaUsuario(e: ComandaEstado, largo: Boolean) {
    val s = e.sessao
    // O modo demonstração tem prioridade sobre o caixa da sessão no subtítulo.
    val sub = when {
        // Comparing with true keeps a null gateway from enabling demonstration mode.
        e.gateway?.demonstracao == true -> "Vendedor · modo demonstração"
        s?.caixa?.isNotBlank() == true -> "Vendedor · ${s.caixa}"
        else -> "Vendedor"
    }
    FolhaBase(largo, s?.vendedorNome.orEmpty(), sub, { e.folha = null }, {
        Botao("Fechar", { e.folha = null }, Modifier.weight(1f))
    }) {
        // Tapping the row and tapping the switch both call alternarTema; the switch only mirrors
        // e.escuro.
        ItemMenu("Tema escuro", { e.alternarTema() }, trailing = {
            val escuro = e.escuro
            Interruptor(escuro, { e.alternarTema() })
        })
        // The sheet is closed before the settings open, so the two do not overlap.
        ItemMenu("Configurar aparelho", { e.folha = null; e.abrirConfig() })
        ItemMenu("Sair", { e.sair() })
    }
}
