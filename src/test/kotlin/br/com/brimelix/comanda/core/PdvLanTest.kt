/*
 * Drives Rede and GatewayLan over the network against a PdvStub started before each test and
 * stopped after it. The tests cover pairing, UDP discovery, recovery of a stored IP that no longer
 * answers, waiter login, tables, catalog versioning, launching, cancelling, pre-bill and closing.
 * Each test pairs again with the stub's own code, so it gets a fresh device token. The erro helper
 * returns the caught ErroPdv so a test can inspect it, as the logout case does.
 */
package br.com.brimelix.comanda.core

import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.brimelix.comanda.IP_PDV
import br.com.brimelix.comanda.subirPdvDeTeste
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import pdv.PdvStub

/** Rede e GatewayLan contra o PDV de teste (stubs/), dentro do namespace de rede dos testes. */
// Em Robolectric, como os demais: o android-all do class path só funciona dentro dele.
@RunWith(AndroidJUnit4::class)
class PdvLanTest {

    private lateinit var pdv: PdvStub

    @Before fun subir() { pdv = subirPdvDeTeste() }
    /**
     * The descoberta test stops the stub early. This second stop then finds its fields null and
     * does nothing.
     */
    @After fun descer() = pdv.stop()

    private suspend fun parear() = Rede.parear(IP_PDV, Rede.PORTA_PADRAO, pdv.codigo, "Teste")

    @Test fun pareamento() = runBlocking {
        val c = parear()
        assertEquals("cantina-vila-rica-01", c.lojaId)
        assertEquals("Cantina Vila Rica", c.nomeLoja)
        assertTrue(c.token.isNotBlank())
        // A wrong pairing code is answered with 403 bad_code, which reaches the client as ErroPdv.
        erro { Rede.parear(IP_PDV, Rede.PORTA_PADRAO, "000000", "Teste") }
        // Fora das faixas de LAN é recusado antes de qualquer envio.
        erro { Rede.parear("203.0.113.7", Rede.PORTA_PADRAO, pdv.codigo, "Teste") }
        // Without this, the block would end with erro's ErroPdv and the test method would not
        // return Unit, as JUnit needs.
        Unit
    }

    @Test fun descoberta() = runBlocking {
        // single() also asserts that exactly one PDV answered.
        val achado = Rede.procurar().single()
        assertEquals(PdvEncontrado(IP_PDV, Rede.PORTA_PADRAO, "cantina-vila-rica-01", "Cantina Vila Rica"), achado)
        pdv.stop()
        // With the stub stopped, nothing answers within the 300 ms wait.
        assertTrue(Rede.procurar(esperaMs = 300).isEmpty())
    }

    @Test fun ipGuardadoQueNaoRespondeEhReencontrado() = runBlocking {
        var nova: Credencial? = null
        // The credential's IP is replaced with one nobody serves. The callback captures the
        // credential the gateway reports after it finds the PDV again.
        val g = GatewayLan(parear().copy(ip = "10.87.0.50")) { nova = it }
        assertEquals(3, g.vendedores().size)
        assertEquals(IP_PDV, nova?.ip)
        assertEquals(IP_PDV, g.credencial.ip)
    }

    @Test fun vendedoresEntradaMesasECardapio() = runBlocking {
        val g = GatewayLan(parear()) {}
        assertEquals(listOf("Joana", "Marcos", "Rita"), g.vendedores().map { it.nome })
        erro { g.entrar("Joana", "errada", "11") }
        val s = g.entrar("Joana", "1234", "11")
        assertEquals(0.10, s.taxaServico, 0.0)
        // The stub keeps payment methods in data-file order, so the first one here is the cash
        // method.
        assertEquals(TipoPagamento.DINHEIRO, s.formas.first().tipo)
        val painel = g.mesas(s)
        assertEquals(20, painel.mesas.size)
        assertTrue(painel.caixaAberto)
        assertEquals(SituacaoMesa.CONTA, painel.mesas.first { it.numero == 9 }.situacao)
        val cardapio = g.cardapio(s, "")!!
        assertTrue(cardapio.produtos.first { it.id == 310 }.exigeEscolha)
        // Sending back the returned version makes the stub answer unchanged, which the gateway
        // turns into null.
        assertNull(g.cardapio(s, cardapio.versao))
        // Sessão encerrada no PDV: lida como sessão expirada.
        g.sair(s)
        // Logout removed the session, so the next call gets 401 session_expired.
        assertTrue(erro { g.mesas(s) }.sessaoExpirada)
    }

    @Test fun lancarCancelarEPreConta() = runBlocking {
        val g = GatewayLan(parear()) {}
        val s = g.entrar("Joana", "1234", "11")
        val itens = listOf(ItemLancamento(110, 2, emptyList(), ""), ItemLancamento(113, 1, listOf("f-maracuja"), "sem açúcar"))
        val conta = g.lancar(s, 1, "l-1", itens)
        assertEquals(2, conta.itens.size)
        // 2 × 6,50 + 9,00 + 1,00 = 23,00.
        assertEquals(2 * 6.5 + 9.0 + 1.0, conta.subtotal, 0.001) // o maracujá custa 1,00
        // O mesmo id de lançamento não soma de novo.
        assertEquals(2, g.lancar(s, 1, "l-1", itens).itens.size)
        // The stub's own count is 2 + 1 = 3, so the repeated launch added nothing on the server
        // either.
        assertEquals(3, pdv.quantidadeDaMesa(1))
        val item = conta.itens.first { it.produtoId == 110 }
        erro { g.cancelarItem(s, 1, item.id, "0000") }
        assertEquals(listOf(113), g.cancelarItem(s, 1, item.id, "7410").itens.map { it.produtoId })
        g.preConta(s, 1)
        // The pre-bill marks the table as having asked for the bill, which is reported as CONTA.
        assertEquals(SituacaoMesa.CONTA, g.conta(s, 1).situacao)
    }

    @Test fun fechamento() = runBlocking {
        val g = GatewayLan(parear()) {}
        val s = g.entrar("Joana", "1234", "11")
        val subtotal = g.conta(s, 4).subtotal
        // This mirrors the stub's rounding: for example, a subtotal of 50,00 at 0,10 gives 55,00.
        val total = centavos(subtotal + centavos(subtotal * s.taxaServico))
        val dinheiro = s.formas.first { it.aceitaTroco }
        val pagos = listOf(Pagamento(dinheiro, total + 10))
        // An expected total off by 1,00 exceeds the stub's 0,009 tolerance and is refused as
        // total_changed.
        erro { g.fechar(s, 4, "f-1", true, total + 1, pagos, true) }
        val f = g.fechar(s, 4, "f-1", true, total, pagos, true)
        assertEquals(10.0, f.troco, 0.001)
        assertEquals("NFC-e", f.documento)
        assertEquals(SituacaoMesa.LIVRE, g.conta(s, 4).situacao)
    }

    private suspend fun erro(bloco: suspend () -> Unit): ErroPdv {
        try { bloco() } catch (e: ErroPdv) { return e }
        // JUnit's fail is typed as returning Unit, so the explicit throw lets the function return
        // ErroPdv.
        fail("o PDV devia recusar"); throw AssertionError()
    }
}
