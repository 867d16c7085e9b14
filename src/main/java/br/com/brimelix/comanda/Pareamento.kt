/*
 * Pairs the device with a PDV at the given address, saves the returned credential, leaves demo
 * mode and builds a LAN gateway. It then clears the sellers, session and login error and goes to
 * the login screen.
 */
package br.com.brimelix.comanda

import br.com.brimelix.comanda.core.GatewayLan
import br.com.brimelix.comanda.core.Rede

internal class Pareamento(
    private val ip: String,
    private val porta: Int,
    private val codigo: String,
    private val nomeAparelho: String,
    private val estado: ComandaEstado,
) {
    suspend operator fun invoke() {
        val c = Rede.parear(ip.trim(), porta, codigo.trim(), nomeAparelho.ifBlank { "Comanda" })
        estado.prefs.credencial = c
        estado.prefs.demonstracao = false
        // Credentials renewed by the gateway are written back to prefs.
        estado.gateway = GatewayLan(c) { renovada -> estado.prefs.credencial = renovada }
        estado.vendedores = null
        estado.sessao = null
        estado.erroLogin = ""
        estado.tela = Tela.LOGIN
        estado.avisar(
            "Pareado com ${c.nomeLoja.ifBlank { "o PDV" }}.",
        )
    }
}
