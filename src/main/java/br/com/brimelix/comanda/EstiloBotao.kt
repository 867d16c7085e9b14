/*
 * Enum of the three button styles: NORMAL, PRIMARIO and PERIGO.
 */
package br.com.brimelix.comanda

enum class EstiloBotao { NORMAL, PRIMARIO, PERIGO }
