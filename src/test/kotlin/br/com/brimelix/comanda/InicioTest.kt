/*
 * Checks which first screen the launch opens, and that every field of R resolves to a resource
 * with the same type and name.
 */
package br.com.brimelix.comanda

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** A partida: MainActivity abre a tela certa, e os recursos compilados têm os ids do R.java. */
@RunWith(AndroidJUnit4::class)
class InicioTest : AppTeste() {

    @Test fun abreConfigSemPareamentoELoginEmDemonstracao() {
        abrir()
        no("Pareamento com o PDV")
        abrirDemo()
        no("Modo demonstração: qualquer vendedor e senha entram.")
        no("Entrar")
    }

    @Test fun recursosTemOsIdsDoRJava() {
        for (tipo in R::class.java.classes) for (campo in tipo.fields) {
            val id = campo.getInt(null)
            assertEquals(tipo.simpleName, ctx.resources.getResourceTypeName(id))
            // Resource names with dots appear in R with underscores, hence the replace.
            assertEquals(campo.name, ctx.resources.getResourceEntryName(id).replace('.', '_'))
        }
    }
}
