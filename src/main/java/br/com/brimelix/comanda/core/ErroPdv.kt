/*
 * Exception carrying a message plus three independent flags, each false by default, so one error
 * can mark several conditions at once.
 */
package br.com.brimelix.comanda.core

class ErroPdv(
    mensagem: String,
    val semConexao: Boolean = false,
    val semAcesso: Boolean = false,
    val sessaoExpirada: Boolean = false,
) : Exception(mensagem)
