package br.com.brimelix.comanda.hardware

/**
 * Ponto único de extensão para periféricos.
 *
 * Os demais módulos só enxergam estas interfaces; a implementação concreta vem de
 * [criarHardware].
 */
interface Hardware {
    val nome: String
    /**
     * Always present; check Impressora.disponivel before relying on printed output.
     */
    val impressora: Impressora
    val maquininha: Maquininha
}
