package br.com.brimelix.comanda.hardware

/** Impressão térmica de linhas de texto. Celular é no-op. */
interface Impressora {
    /**
     * When false, imprimir may return without producing output; check before printing.
     */
    val disponivel: Boolean
    suspend fun imprimir(linhas: List<String>)
}
