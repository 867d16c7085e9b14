package br.com.brimelix.comanda.hardware

import br.com.brimelix.comanda.core.TipoPagamento

/** Cobrança integrada no terminal. Celular não tem. */
interface Maquininha {
    /**
     * Check before charging; the phone build sets false and always declines.
     */
    val integrada: Boolean
    suspend fun cobrar(valor: Double, tipo: TipoPagamento): ResultadoCobranca
}
