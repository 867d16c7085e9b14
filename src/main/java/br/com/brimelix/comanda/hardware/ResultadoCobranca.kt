/*
 * Charge outcome, either approved with authorization and card brand or refused with a reason.
 */
package br.com.brimelix.comanda.hardware

sealed class ResultadoCobranca {
    data class Aprovada(val autorizacao: String, val bandeira: String) : ResultadoCobranca()
    data class Recusada(val motivo: String) : ResultadoCobranca()
}
