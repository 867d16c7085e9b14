/*
 * Drives the configuration and login screens through the UI of MainActivity, using AppTeste to
 * launch, wait and tap. The cases pair through network discovery, go through each login validation
 * message in turn, offer an update and hand the APK to the installer, and show the busy spinner
 * and connection banner when the PDV stops answering.
 */
package br.com.brimelix.comanda

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Configuração do aparelho, entrada do vendedor, atualização do app e situação da conexão. */
@RunWith(AndroidJUnit4::class)
class ConfigELoginTest : AppTeste() {

    /**
     * Finds an editable field that shows texto as its label, placeholder or content.
     */
    private fun campo(texto: String) = no(hasSetTextAction() and hasText(texto, substring = true))

    /**
     * Opens the seller list, picks one, and replaces whatever the password field holds.
     */
    private fun escolher(vendedor: String, senha: String) {
        tocar("Toque para escolher"); tocar(vendedor)
        campo("Senha do vendedor").performTextReplacement(senha)
    }

    @Test fun pareiaProcuraUsaDemonstracaoERemove() {
        subirPdv(); abrir()
        // Choosing the discovered PDV overwrites this typed address and port, as the check after
        // it shows.
        campo("192.168.0.10").performTextInput("10.87.0.9")
        campo("8787").performTextReplacement("8000")
        tocar("Procurar PDV na rede")
        tocar("Cantina Vila Rica")
        // After discovery, the fields hold IP_PDV and port 8787.
        campo(IP_PDV); campo("8787")
        // Five digits first to get the length message; the later input appends a sixth.
        campo("6 dígitos").performTextInput("12345")
        campo("Comanda").performTextReplacement("Salão 2")
        tocar("Parear")
        no("O código de pareamento tem 6 dígitos.")
        campo("6 dígitos").performTextInput("6")
        tocar("Parear")
        // After pairing, the header shows the store name and the PDV address.
        no("PDV: Cantina Vila Rica · $IP_PDV")
        tocar("Configurar aparelho")
        tocar("Remover pareamento")
        esperar { !tem("Remover pareamento") }
        tocar("Usar modo demonstração")
        no("Modo demonstração: qualquer vendedor e senha entram.")
        tocar("Configurar aparelho")
        tocar("Sair do modo demonstração")
        esperar { !tem("Modo demonstração ativo") }
        no("Usar modo demonstração")
    }

    @Test fun entraComVendedorESenha() {
        abrirPareado()
        tocar("Entrar")
        no("Escolha o vendedor.")
        // A seller is chosen, but the password is left empty.
        escolher("Marcos", "")
        tocar("Entrar")
        no("Informe a senha.")
        campo("Senha do vendedor").performTextReplacement("0000")
        tocar("Entrar")
        no("Senha incorreta.")
        campo("Senha do vendedor").performTextReplacement("5678")
        tocar("Entrar")
        // The correct password for Marcos reaches the table panel.
        no("2 ocupadas de 20")
        no("Marcos")
    }

    @Test fun ofereceAtualizacaoEAbreOInstalador() {
        abrirPareado()
        // The test PDV offers version 2.4.0, which is shown on login and again on configuration.
        no("Nova versão disponível: 2.4.0")
        tocar("Configurar aparelho")
        no("Nova versão disponível: 2.4.0")
        val app = shadowOf(ctx as Application)
        // Without install permission, Atualizar opens the unknown-sources settings screen instead.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false)
        tocar("Atualizar")
        no("Permitir desta fonte")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, app.nextStartedActivity.action)
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        tocar("Atualizar")
        // The download takes real time, so the test waits until an activity is started.
        esperar { app.peekNextStartedActivity() != null }
        val instalar = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, instalar.action)
        assertEquals("application/vnd.android.package-archive", instalar.type)
        // The APK goes to the installer as a content URI with the package-archive MIME type.
        assertEquals("content://br.com.brimelix.comanda.atualizacao/atualizacao/comanda.apk", instalar.data.toString())
    }

    @Test fun faixaDeConexaoOcupadoEAvisos() {
        abrir()
        tocar("Parear")
        no("Informe o IP do PDV")
        // Advancing the Compose clock by 3 seconds lets the notice expire.
        regra.mainClock.advanceTimeBy(3_000)
        esperar { !tem("Informe o IP do PDV") }
        tocar("Usar modo demonstração")
        no("Modo demonstração (sem PDV)")
        // Demonstration is turned off directly in storage, so the relaunch in abrirPareado starts
        // paired.
        Preferencias(ctx).demonstracao = false
        val p = abrirPareado()
        no("PDV: Cantina Vila Rica · $IP_PDV")
        escolher("Joana", "1234")
        // Stopping the PDV after the form is filled makes Entrar fail on the network.
        p.stop()
        tocar("Entrar")
        val girando = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)
        no(girando)
        no("Sem conexão com o PDV ($IP_PDV)")
        // The spinner shows while the request waits and is gone once the banner appears.
        assertFalse(tem(girando))
    }
}
