package br.com.brimelix.comanda

import androidx.compose.runtime.staticCompositionLocalOf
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

/** Tema claro: fundo cinza-claro, cartões brancos. */
val coresClaras = Cores(
    marca = Color(0xFFD9480F),

    fundo = Color(0xFFF3F4F6),
    painel = Color(0xFFFFFFFF),
    cartao = Color(0xFFFFFFFF),
    suave = Color(0xFFE9ECEF),
    linha = Color(0xFFD5D9DF),
    texto = Color(0xFF1B1E23),
    apagado = Color(0xFF667080),

    ok = Color(0xFF1E7F3C),
    okFundo = Color(0xFFE2F3E7),
    aviso = Color(0xFFA85A00),
    avisoFundo = Color(0xFFFFF0D6),
    erro = Color(0xFFC62828),
    erroFundo = Color(0xFFFDE5E5),

    ocupadaFundo = Color(0xFFE3EDFF),
    ocupadaLinha = Color(0xFF3A6FD8),
    novoFundo = Color(0xFFFFF3EB),
    folha = Color(0xFFFFFFFF),
    veu = Color(0x66000000),

    destacarFolha = false,
)

/** Tema escuro: as mesmas funções de cor, com contraste para pouca luz. */
val coresEscuras = Cores(
    marca = Color(0xFFE8590C),

    fundo = Color(0xFF111317),
    painel = Color(0xFF1A1D22),
    cartao = Color(0xFF21252B),
    suave = Color(0xFF2B3038),
    linha = Color(0xFF363C46),
    texto = Color(0xFFECEEF1),
    apagado = Color(0xFF9AA2AE),

    ok = Color(0xFF4CC27A),
    okFundo = Color(0xFF16301F),
    aviso = Color(0xFFF0A63A),
    avisoFundo = Color(0xFF3A2B12),
    erro = Color(0xFFF07070),
    erroFundo = Color(0xFF3B1818),

    ocupadaFundo = Color(0xFF182B48),
    ocupadaLinha = Color(0xFF5B97F5),
    novoFundo = Color(0xFF2E2016),
    folha = Color(0xFF1A1D22),
    veu = Color(0x99000000),

    destacarFolha = true,
)

/** Paleta em uso; o ComandaApp fornece a do tema escolhido. */
val LocalCores = staticCompositionLocalOf { coresClaras }
