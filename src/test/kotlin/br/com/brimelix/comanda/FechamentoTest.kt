/*
 * Tests closing a table through the UI, back navigation and the two-pane layout on wide screens.
 * The helpers open a table, add a payment by typing a value and tapping a payment form, and press
 * back through the activity's dispatcher. The layout checks compare node bounds within the root.
 */
package br.com.brimelix.comanda

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** Fechamento da mesa, a tecla voltar e a tela larga, como o garçom usa. */
@RunWith(AndroidJUnit4::class)
class FechamentoTest : AppTeste() {

    private fun mesa(n: Int) { no(hasText("$n") and hasClickAction()).performClick(); regra.waitForIdle() }
    private fun pagar(valor: String, forma: String) {
        no(hasSetTextAction()).performTextInput(valor); tocar(hasText(forma) and hasClickAction())
    }
    /**
     * This goes through the same dispatcher as the system back key, so the app's back handlers run
     * in order.
     */
    private fun voltar() { cenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }; regra.waitForIdle() }
    private fun limites(texto: String) = no(texto).fetchSemanticsNode().boundsInRoot

    @Test fun fecharComServicoPagamentosETroco() {
        val pdv = abrirPareado(); entrar("Joana", "1234"); mesa(4)
        clicar("Conferir conta"); clicar("Fechar mesa")
        // 64,02 is 58,20 plus 10% service (5,82); the toggle takes the service off and puts it
        // back.
        no("Taxa de serviço 10%"); no("Falta receber R$ 64,02")
        tocar(isToggleable()); no("Falta receber R$ 58,20")
        tocar(isToggleable()); no("Falta receber R$ 64,02")
        pagar("20", "Pix"); no("Falta receber R$ 44,02")
        // × removes the Pix payment, which restores the full amount.
        regra.onNodeWithContentDescription("×").performScrollTo().performClick(); no("Falta receber R$ 64,02")
        pagar("30", "Cartão de débito"); pagar("50", "Dinheiro")
        // 30 + 50 = 80 against 64,02 leaves 15,98 in change; the second toggle turns printing off,
        // so the receipt reads "Não impresso".
        no("R$ 15,98"); regra.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        clicar("Finalizar venda")
        no("Venda finalizada"); no("NFC-e nº 003501"); no("Cartão de débito + Dinheiro"); no("Não impresso"); no("R$ 15,98")
        assertEquals(1, pdv.documentosEmitidos()); assertEquals("free", pdv.situacaoDaMesa(4))
        // With table 4 closed, only 1 table stays occupied.
        clicar("Voltar às mesas"); no("1 ocupadas de 20")
    }

    @Test fun voltarFechaFolhaEDepoisRecua() {
        abrirDemo(); entrar("Ana", "x"); mesa(3)
        // A long press opens the options sheet; back then closes only the sheet.
        no("Coca-Cola lata").performTouchInput { longClick() }; no("Adicionar · R$ 7,00")
        voltar(); esperar { !tem("Adicionar ·") }; no("Lançar itens")
        clicar("Conferir conta"); clicar("Fechar mesa"); no("Taxa de serviço")
        // Each back press steps one screen: closing, then bill, then launch, then tables.
        voltar(); no("Imprimir pré-conta")
        voltar(); no("Lançar itens")
        voltar(); no("ocupadas de")
    }

    @Test fun telaLargaLadoALado() {
        // A width of 900dp selects the wide layout.
        RuntimeEnvironment.setQualifiers("w900dp-h1280dp")
        abrirDemo(); entrar("Ana", "x"); mesa(3)
        val busca = limites("Buscar por nome"); val conta = limites("Enviados ao PDV")
        // The bill pane sits to the right of the search and overlaps it vertically.
        assertTrue(conta.left >= busca.right && conta.top < busca.bottom)
        clicar("Fechar conta"); no("Taxa de serviço")
        val consumo = limites("Consumo"); val pagamento = limites("Pagamento")
        // The two panes' tops may differ by at most 1 px.
        assertTrue(pagamento.left > consumo.right); assertEquals(consumo.top, pagamento.top, 1f)
    }
}
