package br.com.brimelix.comanda

import br.com.brimelix.comanda.core.Pagamento
import java.util.UUID

/**
 * O recebimento em andamento na tela de fechamento. [id] é o id do fechamento enviado ao PDV:
 * reenviar o mesmo recebimento não fecha a mesa duas vezes.
 */
data class Recebimento(
    val id: String = UUID.randomUUID().toString(),
    val cobrarServico: Boolean = true,
    val imprimir: Boolean = true,
    val valorDigitado: String = "",
    val pagamentos: List<Pagamento> = emptyList(),
)
