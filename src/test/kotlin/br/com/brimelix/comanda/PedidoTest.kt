/*
 * Tests the order flow through the UI: catalog search and categories, option pricing, cart changes
 * and sending, cancelling a sent item with the supervisor password, and printing the pre-bill. The
 * prices come from the test PDV's data and are traced in the comments.
 */
package br.com.brimelix.comanda

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

/** Pedido: cardápio, carrinho e envio, conta com cancelamento e pré-conta, como o garçom usa. */
@RunWith(AndroidJUnit4::class)
class PedidoTest : AppTeste() {

    /**
     * Opens a table and waits for the launch screen.
     */
    private fun mesa(n: Int) { no(hasText("$n") and hasClickAction()).performClick(); no("Conferir conta") }
    /**
     * Taps the i-th node with that description, scrolling to it first when it sits in a scrollable
     * container.
     */
    private fun simbolo(s: String, i: Int = 0) =
        regra.onAllNodesWithContentDescription(s)[i].run { runCatching { performScrollTo() }; performClick(); regra.waitForIdle() }

    @Test fun catalogoBuscaCategoriasEOpcoes() {
        abrirPareado(); entrar("Joana", "1234"); mesa(1)
        val busca = no(hasSetTextAction() and hasText("Buscar por nome", substring = true))
        // The search ignores case and accents: "AGUA" finds "Água".
        busca.performTextInput("AGUA")
        no("Água mineral 500 ml"); assertFalse(tem("Refrigerante"))
        busca.performTextReplacement("C10")
        no("Contrafilé grelhado"); assertFalse(tem("Água mineral"))
        simbolo("×"); clicar("Sobremesas")
        no("Pudim de leite"); assertFalse(tem("Refrigerante lata"))
        clicar("Mais pedidos")
        no("Refrigerante lata"); assertFalse(tem("Água mineral")); assertFalse(tem("Pudim"))
        // Two taps make 2 units, and − brings it back to 1.
        clicar("Refrigerante lata"); clicar("Refrigerante lata"); no("Enviar 2")
        clicar("−"); no("Enviar 1")

        busca.performTextInput("contra")
        no("Contrafilé grelhado").performTouchInput { longClick() }
        // The node asking for the doneness is disabled until one is chosen; after that the add
        // action shows the price.
        no("Escolha: ponto da carne").assertIsNotEnabled()
        clicar("Ao ponto"); no("Adicionar · R$ 58,90")
        for (extra in listOf("Farofa", "Vinagrete", "Batata frita", "Ovo frito")) clicar(extra)
        // The extras raise 58,90 to 74,90.
        no("Adicionar · R$ 74,90")
        clicar("Sem sal"); no(hasSetTextAction() and hasText("Sem sal"))
        // + sets the quantity to 2: 2 × 74,90 = 149,80.
        simbolo("+"); clicar("Adicionar · R$ 149,80")
        // The cart holds 1 refrigerante and 2 contrafilé, so 3 items; 156,30 − 149,80 = 6,50 for
        // the refrigerante.
        no("Enviar 3"); clicar("Conferir conta · R$ 156,30")
        // The summary lists Ao ponto, three of the four tapped extras, and the note.
        no("Ao ponto, Farofa de bacon, Vinagrete, Batata frita · Obs: Sem sal")
    }

    @Test fun carrinhoEEnvio() {
        val pdv = abrirPareado(); entrar("Joana", "1234"); mesa(1)
        clicar("Refrigerante lata"); clicar("Cerveja long neck"); clicar("Conferir conta")
        // 6,50 + 11,90 = 18,40.
        no("A enviar"); no("R$ 18,40")
        // + on the first line adds a refrigerante: 18,40 + 6,50 = 24,90.
        simbolo("+", 0); no("Enviar 3 · R$ 24,90")
        // − on the second line removes the cerveja: 2 × 6,50 = 13,00.
        simbolo("−", 1); no("Enviar 2 · R$ 13,00"); assertFalse(tem("Cerveja"))
        clicar("Enviar 2")
        // Once the send succeeds, table 1 counts as occupied: 3 of 20.
        no("Mesa 1 enviada ao PDV"); no("3 ocupadas de 20")
        assertEquals(2, pdv.quantidadeDaMesa(1)); assertEquals(13.0, pdv.subtotalDaMesa(1), 0.001)
    }

    @Test fun contaECancelamentoComSenha() {
        val pdv = abrirPareado(); entrar("Joana", "1234"); mesa(4); clicar("Conferir conta")
        no("Enviados ao PDV"); no("R$ 58,20")
        clicar("Cerveja long neck"); no("Item já enviado")
        // Cancelling without the supervisor password asks for it.
        clicar("Cancelar item"); no("Informe a senha do supervisor.")
        no(hasSetTextAction()).performTextInput("7410"); clicar("Cancelar item")
        no("Item cancelado"); esperar { !tem("Cerveja long neck") }
        // The cancelled line was worth 58,20 − 22,50 = 35,70.
        no("R$ 22,50"); assertEquals(1, pdv.itensDaMesa(4))
    }

    @Test fun preContaDaTelaDaConta() {
        val pdv = abrirPareado(); entrar("Joana", "1234"); mesa(4); clicar("Conferir conta")
        no("Ocupada"); clicar("Imprimir pré-conta")
        no("Pré-conta enviada para a impressora do caixa"); no("Pediu a conta")
        // "bill" is the status the PDV keeps after a pre-bill, shown on screen as "Pediu a conta".
        assertEquals("bill", pdv.situacaoDaMesa(4))
    }
}
