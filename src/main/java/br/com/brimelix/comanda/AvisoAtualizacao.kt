/*
 * Shows an app-update prompt. On first composition it asks Atualizador.consultar for a newer
 * version. When one comes back, it draws a card whose button downloads the APK, shows live
 * progress and passes the file to the installer. State lives in remembered Compose variables: nova
 * and consultado come from the check, and baixando, progresso and mensagem come from the download.
 * The download runs in rememberCoroutineScope, so it is cancelled if the card leaves composition.
 */
package br.com.brimelix.comanda

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Aviso de nova versão do app, com o botão "Atualizar" (baixa o APK na tela e
 * abre a instalação do Android). Sem versão nova, só mostra a confirmação de
 * que está em dia quando [mostrarEmDia] é verdadeiro.
 */
@Composable
fun AvisoAtualizacao(
    modifier: Modifier = Modifier,
    mostrarEmDia: Boolean = false,
) {
    val cores = LocalCores.current
    val ctx = LocalContext.current
    val escopo = rememberCoroutineScope()
    var nova by remember { mutableStateOf<Atualizador.Versao?>(null) }
    var consultado by remember { mutableStateOf(false) }
    var baixando by remember { mutableStateOf(false) }
    var progresso by remember { mutableStateOf(0) }
    var mensagem by remember { mutableStateOf("") }

    // Keyed on Unit, so the check runs once per entry into composition; consultado is set only
    // after consultar returns.
    LaunchedEffect(Unit) {
        nova = Atualizador.consultar(ctx)
        consultado = true
    }

    // Copied to a local so the smart cast to non-null holds inside atualizar, which captures it.
    val versao = nova
    if (versao == null) {
        // Só aparece a confirmação quando alguém pediu a checagem manual ("está
        // na mais recente") depois de uma consulta; fica invisível enquanto
        // consulta para não distrair.
        if (mostrarEmDia && consultado) {
            Texto("Este aparelho está na versão mais recente.", modifier, tamanho = 13.sp,
                  cor = cores.apagado)
        }
        return
    }

    fun atualizar() {
        // Guards against a second launch while one download is running, in addition to the
        // disabled button.
        if (baixando) return
        // Without install permission, it shows instructions and opens the settings screen;
        // runCatching keeps a failure to open that screen from crashing the tap.
        if (!Atualizador.podeInstalar(ctx)) {
            mensagem = "Na tela que abrir, ligue “Permitir desta fonte”, volte e toque em Atualizar de novo."
            runCatching { Atualizador.abrirPermissao(ctx) }
            return
        }
        escopo.launch {
            baixando = true
            mensagem = ""
            progresso = 0
            try {
                val apk = Atualizador.baixar(ctx, versao) { progresso = it }
                Atualizador.instalar(ctx, apk)   // abre a confirmação do Android
            } catch (e: CancellationException) {
                // Rethrown so cancellation from leaving composition is not reported as a download
                // error.
                throw e
            } catch (e: Exception) {
                mensagem = "Não foi possível baixar: ${e.message ?: "confira a internet"}."
            } finally {
                // Runs on success, error or cancellation, so the button is re-enabled in every
                // case.
                baixando = false
            }
        }
    }

    Cartao(modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Texto("Nova versão disponível: ${versao.nome}", tamanho = 15.sp,
                  peso = FontWeight.Bold, cor = cores.marca)
            val notas = versao.notas
            Texto(
                notas.ifBlank {
                    "Toque em Atualizar: o app baixa a versão nova e o Android pede para confirmar a " +
                    "instalação. O pareamento é mantido."
                },
                tamanho = 13.sp,
                cor = cores.apagado,
            )
            if (mensagem.isNotEmpty()) {
                Texto(mensagem, tamanho = 13.sp, cor = cores.erro)
            }
            // A negative progresso drops the percentage, so -1 gives "Baixando…", while 42 gives
            // "Baixando… 42%".
            val rotulo = when {
                !baixando -> "Atualizar"
                progresso >= 0 -> "Baixando… $progresso%"
                else -> "Baixando…"
            }
            Botao(
                texto = rotulo,
                aoClicar = { atualizar() },
                modifier = Modifier.fillMaxWidth(),
                estilo = EstiloBotao.PRIMARIO,
                habilitado = !baixando,
            )
        }
    }
}
