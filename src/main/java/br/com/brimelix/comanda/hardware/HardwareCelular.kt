package br.com.brimelix.comanda.hardware

import android.content.Context
import br.com.brimelix.comanda.core.TipoPagamento

/** Sem SDK do fornecedor disponível: impressão e cobrança integrada ficam indisponíveis. */
fun criarHardware(contexto: Context): Hardware = object : Hardware {
    override val nome = "Celular"

    /** Celular não tem impressora térmica integrada. [imprimir] é no-op. */
    override val impressora = object : Impressora {
        // Callers should check this, since imprimir returns without printing anything.
        override val disponivel: Boolean = false
        override suspend fun imprimir(linhas: List<String>) { /* sem impressora neste aparelho */ }
    }

    /** Celular não tem terminal de cartão integrado: toda cobrança é recusada. */
    override val maquininha = object : Maquininha {
        override val integrada: Boolean = false
        // Returns Recusada rather than throwing, so callers handle a missing terminal through the
        // same path as a declined charge.
        override suspend fun cobrar(valor: Double, tipo: TipoPagamento): ResultadoCobranca =
            ResultadoCobranca.Recusada("Pagamento integrado indisponível neste aparelho.")
    }
}
