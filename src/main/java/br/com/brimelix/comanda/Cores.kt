package br.com.brimelix.comanda

import androidx.compose.ui.graphics.Color

/**
 * Paleta de cores do app.
 */
data class Cores(
    val marca: Color,

    val fundo: Color,
    val painel: Color,
    val cartao: Color,
    val suave: Color,
    val linha: Color,
    val texto: Color,
    val apagado: Color,

    val ok: Color,
    val okFundo: Color,
    val aviso: Color,
    val avisoFundo: Color,
    val erro: Color,
    val erroFundo: Color,

    /** Fundo do card da mesa ocupada. */
    val ocupadaFundo: Color,
    val ocupadaLinha: Color,
    /** Fundo do card com pedido novo. */
    val novoFundo: Color,
    /** Fundo por trás do conteúdo da tela. */
    val folha: Color,
    /** Véu sobre a foto de fundo. */
    val veu: Color,

    /** Se o fundo por trás do conteúdo deve ser desenhado. */
    val destacarFolha: Boolean,
)
