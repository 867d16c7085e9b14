/*
 * Renders the app root from a ComandaEstado. It picks the palette from e.escuro, matches the
 * system bar icon contrast to that palette, and sends back presses to e.voltar while e.podeVoltar
 * holds. Inside a full-size box padded for the system bars, e.tela selects one screen. An optional
 * folha, a busy overlay and a floating aviso then draw in that order, each covering the ones
 * before.
 */
package br.com.brimelix.comanda

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

/** Raiz: aplica tema, barras do sistema e roteia a tela e as folhas sobre ela. */
@Composable
fun ComandaApp(e: ComandaEstado) {
    val cores = if (e.escuro) coresEscuras else coresClaras
    val view = LocalView.current
    // Skipped in edit mode, where the view has no real window to adjust.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful recomposition, so the icon contrast follows theme
        // changes.
        SideEffect {
            (view.context as? Activity)?.window?.let { janela ->
                val ctrl = WindowCompat.getInsetsController(janela, view)
                // ícones escuros em tema claro, claros em tema escuro
                ctrl.isAppearanceLightStatusBars = !e.escuro
                ctrl.isAppearanceLightNavigationBars = !e.escuro
            }
        }
    }
    BackHandler(enabled = e.podeVoltar) { e.voltar() }

    CompositionLocalProvider(LocalCores provides cores) {
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .background(cores.fundo)
                .safeDrawingPadding(),
        ) {
            // A width of 600 dp stays narrow, while 720 dp or more picks the wide layouts.
            val largo = maxWidth >= 720.dp
            when (e.tela) {
                Tela.LOGIN -> TelaLogin(e)
                Tela.MESAS -> TelaMesas(e, largo)
                // Wide screens show MESA and ADICIONAR in one combined view, and narrow ones show
                // only the matching screen.
                Tela.MESA, Tela.ADICIONAR -> if (largo) TelaMesaLarga(e)
                    else if (e.tela == Tela.MESA) TelaConta(e) else TelaAdicionar(e)
                Tela.FECHAR -> TelaFechar(e, largo)
                Tela.CONCLUIDO -> TelaConcluido(e)
                Tela.CONFIG -> TelaConfig(e)
            }
            e.folha?.let { Folhas(e, it, largo) }
            if (e.ocupado) Ocupado()
            e.aviso?.let { AvisoFlutuante(e, it, largo) }
        }
    }
}
