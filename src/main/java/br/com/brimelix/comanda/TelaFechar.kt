/*
 * Draws the screen for closing a table's bill and the confirmation screen shown after the sale.
 * TelaFechar reads the session, the bill and one calculation from the shared ComandaEstado and
 * passes them to two cards: consumption and payment. These sit side by side when largo is true and
 * are stacked otherwise. The cards display state and send each user action back through estado
 * methods such as digitarValor, adicionarPagamento and alternarServico. TelaConcluido renders
 * e.concluido once it exists, and each screen draws nothing while its required state is null.
 */
package br.com.brimelix.comanda

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.brimelix.comanda.core.Conta
import br.com.brimelix.comanda.core.Sessao

@Composable
fun TelaFechar(e: ComandaEstado, largo: Boolean) {
    // Both early returns leave the screen empty rather than failing when no session or bill is
    // loaded.
    val sessao = e.sessao ?: return
    val conta = e.conta ?: return
    // The calculation is taken once per composition and handed to both cards and the footer, so
    // all three show the same figures.
    val c = e.calculo()
    val painel = e.painel
    // The sale is blocked only when the panel is known and reports the cash register closed; a
    // null panel does not block it.
    val semCaixa = painel != null && !painel.caixaAberto
    // Counts units, not lines: two of one item and three of another give 5.
    val qtd = conta.itens.sumOf { it.quantidade }
    Column(Modifier.fillMaxSize()) {
        Barra("Fechar mesa ${conta.mesa}", "${quantidade(qtd)} itens · vendedor ${sessao.vendedorNome}", e::voltar)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            if (semCaixa) {
                Faixa("Nenhum caixa aberto no PDV. Peça para abrir o caixa para finalizar a venda.",
                    modifier = Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp))
            }
            // In the wide layout each card gets weight(1f), so they split the row equally; the
            // narrow layout gives each full width.
            if (largo) Row(Modifier.padding(16.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                CartaoConsumo(e, sessao, conta, c, Modifier.weight(1f))
                CartaoPagamento(e, sessao, c, Modifier.weight(1f))
            } else Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                CartaoConsumo(e, sessao, conta, c, Modifier.fillMaxWidth())
                CartaoPagamento(e, sessao, c, Modifier.fillMaxWidth())
            }
        }
        Rodape {
            // The checks run in order, so a closed cash register wins over an outstanding amount
            // in the button label.
            val acao = when {
                semCaixa -> "Sem caixa aberto no PDV"
                c.falta > 0 -> "Falta receber ${moeda(c.falta)}"
                else -> "Finalizar venda"
            }
            // The enabled condition mirrors the label: the button works only when nothing is left
            // to receive and the register is open.
            Botao(texto = acao, aoClicar = e::finalizar, modifier = Modifier.fillMaxWidth(),
                estilo = EstiloBotao.PRIMARIO, habilitado = c.falta <= 0.0 && !semCaixa, altura = 54.dp, tamanhoTexto = 16.sp)
        }
    }
}

/** Conta da mesa: consumo, serviço e total. */
@Composable
private fun CartaoConsumo(
    estado: ComandaEstado,
    sessao: Sessao,
    conta: Conta,
    c: Calculo,
    modifier: Modifier,
) {
    val tema = LocalCores.current
    Cartao(modifier) {
        Rotulo("Consumo", Modifier.padding(bottom = 6.dp))
        conta.itens.forEach {
            LinhaValor("${quantidade(it.quantidade)}× ${it.nome}", moeda(it.total),
                Modifier.padding(vertical = 0.dp), tamanhoTexto = 13.5.sp, corValor = tema.apagado)
        }
        Divisor(Modifier.padding(vertical = 6.dp))
        LinhaValor("Subtotal", moeda(c.subtotal))
        // The service row appears only for a positive rate; its switch changes whether the fee is
        // charged, not the rate.
        if (sessao.taxaServico > 0) {
            // Whole percentages drop the decimals, so 0.25 gives "25"; a rate of 0.125 gives
            // "12.5" through String.format, which uses the default locale's decimal separator.
            val pct = (sessao.taxaServico * 100).let { p -> if (p % 1.0 == 0.0) p.toInt().toString() else "%.1f".format(p) }
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Texto("Taxa de serviço $pct%", Modifier.weight(1f))
                Texto(moeda(c.servico))
                Interruptor(marcado = estado.recebimento.cobrarServico, onMarcado = { estado.alternarServico() })
            }
        }
        Divisor(Modifier.padding(vertical = 6.dp))
        LinhaValor("Total", moeda(c.total), tamanhoTexto = 21.sp, peso = FontWeight.ExtraBold)
    }
}

/** Recebimento: o restante a cobrar, o teclado de pagamentos e o que já entrou. */
@Composable
private fun CartaoPagamento(
    estado: ComandaEstado,
    sessao: Sessao,
    c: Calculo,
    modifier: Modifier,
) {
    val tema = LocalCores.current
    val recebimento = estado.recebimento
    Cartao(modifier) {
        Rotulo("Pagamento", Modifier.padding(bottom = 6.dp))
        Texto(
            if (c.falta > 0) "Falta receber" else "Tudo recebido",
            tamanho = 13.sp, cor = tema.apagado
        )
        // While money is outstanding the large figure is the remainder; once everything is paid it
        // shows the total instead.
        Texto(
            moeda(if (c.falta > 0) c.falta else c.total),
            Modifier.padding(bottom = 10.dp), tamanho = 28.sp, peso = FontWeight.ExtraBold
        )

        // The amount field and the payment-form buttons exist only while c.falta is positive, so
        // no further payment can be added once the bill is covered.
        if (c.falta > 0) {
            Rotulo("Valor deste pagamento", Modifier.padding(bottom = 6.dp))
            // The placeholder shows the remaining amount, so the user can see the default figure
            // while the field is empty.
            Campo(
                valor = recebimento.valorDigitado,
                onMudou = estado::digitarValor,
                modifier = Modifier.fillMaxWidth(),
                placeholder = moeda(c.falta) + " (restante)",
                teclado = KeyboardType.Decimal,
            )
            if (sessao.formas.isEmpty()) Texto(
                "O PDV não enviou formas de pagamento.", Modifier.padding(top = 10.dp),
                tamanho = 13.sp, cor = tema.erro
            )
            Column(
                Modifier.padding(top = 10.dp, bottom = 4.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Forms are laid out two per row; five forms give rows of 2, 2 and 1.
                sessao.formas.chunked(2).forEach { linha ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        linha.forEach { forma ->
                            Botao(
                                texto = forma.nome,
                                aoClicar = { estado.adicionarPagamento(forma) },
                                modifier = Modifier.weight(1f), altura = 56.dp, tamanhoTexto = 15.5.sp,
                            )
                        }
                        // The spacer fills the empty slot so a lone button stays at half width
                        // like the others.
                        if (linha.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }

        if (recebimento.pagamentos.isNotEmpty()) {
            Divisor(Modifier.padding(vertical = 6.dp))
            // The position i identifies the payment to removerPagamento, so it depends on the list
            // order at the time of the click.
            recebimento.pagamentos.forEachIndexed { i, pgto ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Texto(pgto.forma.nome, Modifier.weight(1f))
                    Texto(moeda(pgto.valor), peso = FontWeight.Bold)
                    BotaoIcone("×", { estado.removerPagamento(i) }, tamanho = 18.sp, cor = tema.apagado)
                }
            }
        }

        // Change is listed only when the received amount exceeds the total, that is when c.troco
        // is positive.
        if (c.troco > 0) LinhaValor("Troco", moeda(c.troco), tamanhoTexto = 17.sp, peso = FontWeight.ExtraBold, corValor = tema.ok)

        Divisor(Modifier.padding(vertical = 8.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Texto("Imprimir cupom", Modifier.weight(1f))
            Interruptor(marcado = recebimento.imprimir, onMarcado = { estado.alternarImpressao() })
        }
        Texto(
            "Documento: ${sessao.documentoFiscal} · segue a configuração do PDV",
            Modifier.padding(top = 10.dp), tamanho = 13.sp, cor = tema.apagado
        )
        // The text depends on whether the card machine is integrated with this device.
        val mensagemCartao = if (estado.hardware.maquininha.integrada) {
            "Cartão e Pix são cobrados por este aparelho."
        } else {
            "Cartão e Pix são recebidos na maquininha; aqui você só informa a forma, como no caixa."
        }
        Texto(mensagemCartao, Modifier.padding(top = 6.dp), tamanho = 12.sp, cor = tema.apagado)
    }
}

@Composable
fun TelaConcluido(e: ComandaEstado) {
    val tema = LocalCores.current
    // The screen renders nothing until a completed sale is stored in the state.
    val concluido = e.concluido ?: return
    val fechamento = concluido.fechamento
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 400.dp).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(24.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(Modifier.size(72.dp).clip(CircleShape).background(tema.okFundo), contentAlignment = Alignment.Center) {
                Texto("✓", tamanho = 36.sp, peso = FontWeight.ExtraBold, cor = tema.ok)
            }
            Texto("Venda finalizada", tamanho = 22.sp, peso = FontWeight.ExtraBold, modifier = Modifier.padding(top = 6.dp))
            Texto("Mesa ${concluido.mesa} · ${moeda(concluido.total)}", cor = tema.apagado)

            Cartao(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
                // The document name and "nº number" are joined with a space after blanks are
                // dropped, so a blank number shows only the document, and two blanks give an empty
                // value.
                val doc = listOf(fechamento.documento, if (fechamento.numero.isBlank()) "" else "nº ${fechamento.numero}")
                    .filter { it.isNotBlank() }.joinToString(" ")
                LinhaValor("Documento", doc)
                // Status, payment forms and the closing message are each shown only when not
                // blank.
                if (fechamento.situacao.isNotBlank()) LinhaValor("Situação", fechamento.situacao)
                if (concluido.formas.isNotBlank()) LinhaValor("Pagamento", concluido.formas)
                LinhaValor("Cupom", if (fechamento.impresso) "Impresso" else "Não impresso")
                // The change shown here comes from the closing result, not from the calculation
                // used on the closing screen.
                if (fechamento.troco > 0) LinhaValor("Troco", moeda(fechamento.troco), tamanhoTexto = 17.sp, peso = FontWeight.ExtraBold, corValor = tema.ok)
            }
            if (fechamento.mensagem.isNotBlank()) Texto(
                fechamento.mensagem, tamanho = 13.sp, cor = tema.aviso,
                alinhamento = TextAlign.Center
            )
            Botao("Voltar às mesas", e::voltarMesas, Modifier.fillMaxWidth(), estilo = EstiloBotao.PRIMARIO, altura = 54.dp, tamanhoTexto = 16.sp)
        }
    }
}
