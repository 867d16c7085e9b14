package br.com.brimelix.comanda

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import br.com.brimelix.comanda.core.Rede
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import pdv.PdvStub

/**
 * Abre o app como o usuário: MainActivity em Robolectric, sem nada salvo, em demonstração ou
 * pareado com o PDV de teste (stubs/), que escuta em [IP_PDV] no namespace de rede dos testes.
 */
abstract class AppTeste {

    @get:Rule val regra = createEmptyComposeRule()
    protected val ctx: Context = ApplicationProvider.getApplicationContext()
    protected var pdv: PdvStub? = null
    protected var cenario: ActivityScenario<MainActivity>? = null

    protected fun abrir() {
        cenario?.close()
        cenario = ActivityScenario.launch(MainActivity::class.java)
        regra.waitForIdle()
    }

    protected fun abrirDemo() { Preferencias(ctx).demonstracao = true; abrir() }

    protected fun subirPdv(): PdvStub = subirPdvDeTeste().also { pdv = it }

    protected fun abrirPareado(): PdvStub {
        val p = pdv ?: subirPdv()
        Preferencias(ctx).credencial = runBlocking { Rede.parear(IP_PDV, Rede.PORTA_PADRAO, p.codigo, "Teste") }
        abrir()
        return p
    }

    @After fun encerrar() {
        cenario?.close()
        pdv?.stop()
    }

    /** Deixa o tempo andar (atrasos da demonstração, respostas do PDV) até [condicao]. */
    protected fun esperar(condicao: () -> Boolean) {
        val fim = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            regra.waitForIdle()
            if (condicao()) return
            check(System.currentTimeMillis() < fim) { "tempo esgotado" }
            Thread.sleep(10)
        }
    }

    protected fun tem(m: SemanticsMatcher) = regra.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    protected fun tem(texto: String) = tem(hasText(texto, substring = true))

    /** Espera o nó aparecer e o devolve. */
    protected fun no(m: SemanticsMatcher): SemanticsNodeInteraction {
        esperar { tem(m) }
        return regra.onAllNodes(m).onFirst()
    }

    protected fun no(texto: String) = no(hasText(texto, substring = true))

    /** Como o usuário: rola até o nó, se preciso, e toca nele. */
    protected fun tocar(m: SemanticsMatcher) {
        no(m).run { runCatching { performScrollTo() }; performClick() }
        regra.waitForIdle()
    }

    /** Toca no texto exato. */
    protected fun tocar(texto: String) = tocar(hasText(texto))

    /** Toca no primeiro texto que contém [trecho]. */
    protected fun clicar(trecho: String) = tocar(hasText(trecho, substring = true))

    /** Entra na tela de login: escolhe o vendedor na lista (null mantém o escolhido) e a senha. */
    protected fun entrar(vendedor: String?, senha: String) {
        vendedor?.let { tocar("Toque para escolher"); tocar(it) }
        no(hasSetTextAction() and hasText("Senha do vendedor")).performTextInput(senha)
        tocar("Entrar")
        no("ocupadas de")
    }
}

/** Onde o PDV de teste escuta, no namespace de rede dos testes. */
const val IP_PDV = "10.87.0.2"

/** O PDV de teste (stubs/) no ar em [IP_PDV], com o código de pareamento 123456. */
fun subirPdvDeTeste(): PdvStub =
    PdvStub(Path.of("stubs/pdv/loja.json"), IP_PDV, Rede.PORTA_PADRAO, "123456").apply { setLog(false); start() }
