/*
 * Charges the card terminal for the given amount and payment method, and records the payment only
 * when the charge is approved; a refusal just shows its reason.
 */
package br.com.brimelix.comanda

import br.com.brimelix.comanda.core.FormaPagamento
import br.com.brimelix.comanda.hardware.Maquininha
import br.com.brimelix.comanda.hardware.ResultadoCobranca

/** Cobra na maquininha e, aprovada, registra o pagamento. */
suspend fun ComandaEstado.adicionarPagamento(
    maquininha: Maquininha,
    valor: Double,
    forma: FormaPagamento,
) {
    when (val r = maquininha.cobrar(valor, forma.tipo)) {
        is ResultadoCobranca.Aprovada -> registrarPagamento(forma, valor)
        is ResultadoCobranca.Recusada -> avisar(r.motivo, true)
    }
}
