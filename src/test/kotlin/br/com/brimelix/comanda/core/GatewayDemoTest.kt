/*
 * Checks the demo gateway's seeded tables and its PDV-like rules inside runTest. The rules tested
 * are: a repeated launch id adds nothing, a blank supervisor password is refused, and a bill
 * closes only when the expected total matches, non-cash payments stay within it and the payments
 * cover it. Resending a close id returns the earlier result.
 */
package br.com.brimelix.comanda.core

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith

/** As regras do modo demonstração, que imitam as do PDV. */
// Em Robolectric, como os demais: o android-all do class path só funciona dentro dele.
@RunWith(AndroidJUnit4::class)
class GatewayDemoTest {

    /**
     * JUnit builds a new instance for each test, so every test starts from freshly seeded demo
     * state.
     */
    private val g = GatewayDemo()

    @Test fun mesasSemeadas() = runTest {
        val s = g.entrar("ana", "x")
        val porSituacao = g.mesas(s).mesas.groupBy({ it.situacao }, { it.numero })
        assertEquals(listOf(8, 21), porSituacao[SituacaoMesa.CONTA])
        assertEquals(listOf(3, 5, 12, 15), porSituacao[SituacaoMesa.OCUPADA])
        // The grouping covers every table: 2 on bill, 4 busy and 18 free, 24 in all.
        assertEquals(18, porSituacao[SituacaoMesa.LIVRE]?.size)
    }

    @Test fun lancamentoIdempotenteESenhaDoSupervisor() = runTest {
        val s = g.entrar("ana", "x")
        val itens = listOf(ItemLancamento(101, 2, emptyList(), ""))
        g.lancar(s, 1, "l-1", itens)
        val conta = g.lancar(s, 1, "l-1", itens)
        assertEquals(1, conta.itens.size)
        erro { g.cancelarItem(s, 1, conta.itens[0].id, " ") }
        // Cancelling the only item empties the table, so it goes back to free.
        assertEquals(SituacaoMesa.LIVRE, g.cancelarItem(s, 1, conta.itens[0].id, "1").situacao)
    }

    @Test fun fechamentoConfereTotalETroco() = runTest {
        val s = g.entrar("ana", "x")
        val (dinheiro, debito) = s.formas
        // Mesa 3: 2 × 12,90 + 29,90 = 55,70; com 10 %, 61,27.
        erro { g.fechar(s, 3, "f-1", true, 55.70, listOf(Pagamento(dinheiro, 70.0)), false) }
        erro { g.fechar(s, 3, "f-1", true, 61.27, listOf(Pagamento(debito, 70.0)), false) }
        erro { g.fechar(s, 3, "f-1", true, 61.27, listOf(Pagamento(dinheiro, 60.0)), false) }
        // 50,00 on debit stays under 61,27, and 50,00 + 20,00 = 70,00, so the change is 70,00 −
        // 61,27 = 8,73.
        val f = g.fechar(s, 3, "f-1", true, 61.27, listOf(Pagamento(debito, 50.0), Pagamento(dinheiro, 20.0)), false)
        assertEquals(8.73, f.troco, 0.001)
        // Reenviar o mesmo fechamento devolve o mesmo resultado, sem nova nota.
        assertEquals(f, g.fechar(s, 3, "f-1", true, 61.27, emptyList(), false))
        assertTrue(g.conta(s, 3).itens.isEmpty())
    }

    private suspend fun erro(bloco: suspend () -> Unit) {
        // Only ErroPdv counts as a refusal; any other exception propagates and fails the test.
        try { bloco() } catch (e: ErroPdv) { return }
        fail("a demonstração devia recusar")
    }
}
