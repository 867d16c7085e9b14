/*
 * Tests the table panel through the UI: the filters, opening a table by number, the unsent cart
 * count, the closed-cashier notice, the long-press table menu, and the user menu with a persisted
 * theme and logout. segurar long-presses a table number to open its menu.
 */
package br.com.brimelix.comanda

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

/** O painel de mesas, o menu da mesa e o menu do usuário. */
@RunWith(AndroidJUnit4::class)
class MesasTest : AppTeste() {

    private fun mesa(n: Int) = hasText("$n")

    private fun segurar(n: Int) { no(mesa(n)).performTouchInput { longClick() }; regra.waitForIdle() }

    @Test fun painelFiltraAbreMostraCarrinhoECaixaFechado() {
        val p = abrirPareado()
        entrar("Joana", "1234")
        no("2 ocupadas de 20")
        tocar("Pediu a conta")
        // In the test PDV's data, table 9 has asked for the bill, table 4 is occupied and table 1
        // is free; each filter shows its own tables and hides the others.
        no(mesa(9)); assertFalse(tem(mesa(4)))
        tocar("Ocupadas")
        no(mesa(4)); assertFalse(tem(mesa(1)))
        tocar("Livres")
        no(mesa(1)); assertFalse(tem(mesa(9)))
        tocar("Todas")
        tocar("Abrir")
        // Tapping Abrir with no number asks for one.
        no("Digite o número da mesa.")
        no(hasSetTextAction() and hasText("Nº da mesa")).performTextInput("2")
        tocar("Abrir")
        no("Lançar itens")
        tocar("Refrigerante lata")
        regra.onNodeWithContentDescription("←").performClick()
        // After going back, the panel still reports the unsent item.
        no("1 a enviar")
        p.setCaixaAberto(false)
        regra.onNodeWithContentDescription("⟳").performClick()
        // With the cashier closed on the PDV, a refresh shows this notice.
        no("Nenhum caixa aberto no PDV.")
    }

    @Test fun menuDaMesaPreContaConsumoEFechar() {
        abrirDemo()
        entrar("Ana", "x")
        // Each menu action closes the menu, so table 3 is long-pressed again before the next one.
        segurar(3)
        tocar("Pré-conta")
        no("Pré-conta enviada para a impressora do caixa")
        segurar(3)
        tocar("Conferir consumo")
        no("Mesa 3 · conta"); no("Chopp 300 ml")
        regra.onNodeWithContentDescription("←").performClick()
        segurar(3)
        tocar("Fechar mesa")
        no("Fechar mesa 3")
        regra.onNodeWithContentDescription("←").performClick()
        regra.onNodeWithContentDescription("←").performClick()
        segurar(1)
        no("Mesa livre · sem consumo")
        // A free table has no consumption, so its closing action is disabled.
        no(hasText("Fechar mesa")).assertIsNotEnabled()
    }

    @Test fun menuDoUsuarioTemaConfigESair() {
        abrirDemo()
        entrar("Ana", "x")
        tocar("Ana")
        tocar("Tema escuro")
        // The relaunch keeps both the theme and the last seller, so entrar is given null.
        abrir()
        entrar(null, "x")
        tocar("Ana")
        no(isToggleable()).assertIsOn()
        tocar("Configurar aparelho")
        no("Modo demonstração ativo")
        regra.onNodeWithContentDescription("←").performClick()
        tocar("Ana")
        tocar("Sair")
        // Sair returns to the login screen.
        no("Comanda do garçom")
    }
}
