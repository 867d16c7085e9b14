/*
 * Tests ComandaEstado without the UI. Demonstration cases run on a TestScope whose scheduler rodar
 * drains, while the cases against the test PDV use a real IO scope and poll with esperar. Each
 * call to novo builds a fresh state over the same Preferencias, which acts as a relaunch and
 * checks what survives in storage. comPdv brings the test PDV up around a case and stops it
 * afterwards.
 */
package br.com.brimelix.comanda

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.brimelix.comanda.core.Produto
import br.com.brimelix.comanda.core.Rede
import br.com.brimelix.comanda.hardware.criarHardware
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import pdv.PdvStub

/** As regras do ComandaEstado, como o app o monta: demonstração ou o PDV de teste no namespace. */
@RunWith(AndroidJUnit4::class)
class ComandaEstadoTest {

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A virtual-time scope: work launched on it runs only when rodar advances its scheduler.
     */
    private val teste = TestScope()

    private fun novo(escopo: CoroutineScope = teste) =
        ComandaEstado(Preferencias(ctx), escopo, criarHardware(ctx), "1.0.0")

    /**
     * advanceUntilIdle runs every pending task, delays included, so a demo action has finished
     * before the next assertion.
     */
    private fun ComandaEstado.rodar() = apply { teste.testScheduler.advanceUntilIdle() }

    /**
     * Demonstration accepts any seller and password, so this reaches the table screen without a
     * PDV.
     */
    private fun demoNaMesa(mesa: Int) = novo().apply {
        usarDemonstracao(); entrar("Ana", "x", "2"); rodar()
        abrirMesa(mesa, largo = false); rodar()
    }

    private fun produto(id: Int, e: ComandaEstado): Produto = e.cardapio!!.produtos.first { it.id == id }

    @Test fun inicio() {
        // With nothing saved, the app starts on configuration.
        assertEquals(Tela.CONFIG, novo().tela)
        novo().apply { usarDemonstracao(); alternarTema() }
        val depois = novo()
        // The previous instance saved demonstration mode and the dark theme, so a new one starts
        // at login, already dark.
        assertEquals(Tela.LOGIN, depois.tela)
        assertTrue(depois.escuro)
        depois.removerPareamento()
        // Removing the pairing is stored as well, which sends the next start back to
        // configuration.
        assertEquals(Tela.CONFIG, novo().tela)
    }

    @Test fun pareamento() = comPdv { pdv ->
        val e = novo(real())
        // The test PDV does not listen at this address, so this pairing ends in an error notice.
        e.parear("203.0.113.7", "8787", pdv.codigo, "Tablet")
        assertTrue(e.aviso!!.erro)
        e.parear(IP_PDV, "8787", "12345", "Tablet")
        // A five-digit code gets the length message, and the screen stays on CONFIG.
        assertEquals("O código de pareamento tem 6 dígitos.", e.aviso!!.texto)
        assertEquals(Tela.CONFIG, e.tela)
        e.parear(IP_PDV, "8787", pdv.codigo, "Tablet")
        esperar { e.tela == Tela.LOGIN }
        // Um novo início já vem pareado.
        val depois = novo()
        assertEquals(Tela.LOGIN, depois.tela)
        // The new instance reads the store name back from preferences; the value comes from the
        // test PDV's data.
        assertEquals("Cantina Vila Rica", depois.credencial!!.nomeLoja)
    }

    @Test fun entrada() = comPdv { pdv ->
        val e = pareado(pdv)
        // A blank seller name counts as no seller.
        e.entrar(" ", "1")
        assertEquals("Escolha o vendedor.", e.erroLogin)
        e.entrar("Joana", "")
        assertEquals("Informe a senha.", e.erroLogin)
        e.entrar("Joana", "errada", "11")
        // A wrong password is only known once the PDV answers, hence the wait.
        esperar { e.erroLogin.isNotEmpty() }
        assertEquals("Senha incorreta.", e.erroLogin)
        e.entrar("Joana", "1234", "11")
        esperar { e.tela == Tela.MESAS }
        assertEquals(20, e.painel!!.mesas.size)
        assertEquals("cardapio-2025-03", e.cardapio!!.versao)
        // Ending the sessions on the PDV makes the next refresh fail as expired, which drops the
        // state back to login with this message.
        pdv.encerrarSessoes()
        e.atualizarMesas()
        esperar { e.tela == Tela.LOGIN }
        assertEquals("Sua sessão expirou. Entre de novo.", e.erroLogin)
    }

    @Test fun carrinho() {
        val e = demoNaMesa(1)
        val coca = produto(101, e)
        // Two plain taps merge into one line of 2, while the choice with a note makes a separate
        // line of 1.
        e.tocarProduto(coca); e.tocarProduto(coca)
        e.adicionarComEscolha(coca, 1, emptyList(), "sem gelo")
        assertEquals(listOf(2, 1), e.carrinho().map { it.quantidade })
        // Decreasing product 101 leaves only the line of 2.
        e.diminuirProduto(101)
        assertEquals(listOf(2), e.carrinho().map { it.quantidade })
        // A change of −2 brings that line to zero, which removes it.
        e.alterarItem(e.carrinho()[0].chave, -2)
        assertTrue(e.carrinho().isEmpty())
        // Um produto que o PDV não tem: o envio falha e guarda carrinho e id do lançamento.
        e.tocarProduto(coca.copy(id = 999))
        e.enviar(); e.rodar()
        // getValue throws if the failed send left no pending id for table 1.
        val id = e.lancamentoPendente.getValue(1)
        assertEquals(1, e.qtdCarrinho())
        e.enviar(); e.rodar()
        // Resending after a failure reuses the same launch id.
        assertEquals(id, e.lancamentoPendente[1])
        // Mudar o carrinho descarta o id; o envio bom limpa tudo e volta às mesas.
        e.alterarItem(e.carrinho()[0].chave, -1)
        e.tocarProduto(coca)
        assertNull(e.lancamentoPendente[1])
        e.enviar(); e.rodar()
        assertEquals(0, e.qtdCarrinho(1))
        assertEquals(Tela.MESAS, e.tela)
    }

    @Test fun recebimento() {
        val e = demoNaMesa(3)
        e.iniciarFechamento(); e.rodar()
        assertEquals(Tela.FECHAR, e.tela)
        // Demo table 3's bill comes to 61.27.
        assertEquals(61.27, e.calculo().total, 0.001)
        val (dinheiro, debito) = e.sessao!!.formas
        // Comma and dot decimals both parse to 12.5.
        for (texto in listOf("12,5", "12.50")) { e.digitarValor(texto); e.adicionarPagamento(dinheiro) }
        e.digitarValor("100")
        // The debit of 100 is cut to what is still owed, 61.27 − 25 = 36.27, so there is no
        // change.
        e.adicionarPagamento(debito)
        assertEquals(listOf(12.5, 12.5, 36.27), e.recebimento.pagamentos.map { it.valor })
        assertEquals(0.0, e.calculo().troco, 0.0)
        // Index 2 is the debit payment.
        e.removerPagamento(2)
        e.digitarValor("1.234,56")
        e.adicionarPagamento(dinheiro)
        // With 1234.56 in cash plus the 25 already paid, the change is 1234.56 + 25 − 61.27 =
        // 1198.29.
        assertEquals(1234.56 + 25 - 61.27, e.calculo().troco, 0.001)
        e.removerPagamento(2)
        e.digitarValor("0")
        // A typed 0 takes the remaining 36.27.
        e.adicionarPagamento(debito)
        assertEquals(36.27, e.recebimento.pagamentos.last().valor, 0.001)
    }

    @Test fun fechamento() = comPdv { pdv ->
        val e = pareado(pdv)
        e.entrar("Joana", "1234", "11")
        esperar { e.tela == Tela.MESAS }
        pdv.setCaixaAberto(false)
        e.atualizarMesas(); esperar { e.painel?.caixaAberto == false }
        e.abrirMesa(4, largo = false)
        e.iniciarFechamento(); esperar { e.tela == Tela.FECHAR }
        e.adicionarPagamento(e.sessao!!.formas.first())
        e.finalizar()
        // Finishing while the PDV has no open cashier is refused with this notice.
        assertEquals("Nenhum caixa aberto no PDV.", e.aviso!!.texto)
        pdv.setCaixaAberto(true)
        e.atualizarMesas(); esperar { e.painel?.caixaAberto == true }
        // Both calls carry the same recebimento, and the PDV still emits a single document.
        e.finalizar(); e.finalizar()
        esperar { e.tela == Tela.CONCLUIDO }
        assertEquals(1, pdv.documentosEmitidos())
        assertEquals("free", pdv.situacaoDaMesa(4))
    }

    @Test fun sairSemPdv() = comPdv { pdv ->
        val e = pareado(pdv)
        e.entrar("Joana", "1234", "11")
        esperar { e.tela == Tela.MESAS }
        pdv.stop()
        // Logging out clears the session locally even while the PDV is down.
        e.sair()
        assertEquals(Tela.LOGIN, e.tela)
        assertNull(e.sessao)
    }

    /**
     * SupervisorJob stops one failed coroutine from cancelling the others, and the IO dispatcher
     * runs the real network calls while the test thread polls.
     */
    private fun real() = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun pareado(pdv: PdvStub): ComandaEstado {
        // Pairs directly through Rede and saves the credential, so the new state starts paired at
        // login.
        Preferencias(ctx).credencial = runBlocking { Rede.parear(IP_PDV, Rede.PORTA_PADRAO, pdv.codigo, "Tablet") }
        return novo(real())
    }

    private fun comPdv(teste: (PdvStub) -> Unit) {
        val pdv = subirPdvDeTeste()
        // finally stops the PDV even when an assertion fails.
        try { teste(pdv) } finally { pdv.stop() }
    }

    private fun esperar(condicao: () -> Boolean) {
        // Polls in real time every 20 ms for up to 15 seconds; check throws once the deadline
        // passes.
        val fim = System.currentTimeMillis() + 15_000
        while (!condicao()) {
            check(System.currentTimeMillis() < fim) { "tempo esgotado" }
            Thread.sleep(20)
        }
    }
}
