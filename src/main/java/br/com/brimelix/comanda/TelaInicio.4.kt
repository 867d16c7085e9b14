package br.com.brimelix.comanda

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TelaConfig(e: ComandaEstado) {
    val cred = e.credencial
    // These initial values are read only on first composition and restored after rotation, so a
    // later change to the credential does not refresh the fields. With no credential the port
    // starts at 8787.
    val ip = rememberSaveable { mutableStateOf(cred?.ip ?: "") }
    val porta = rememberSaveable { mutableStateOf((cred?.porta ?: 8787).toString()) }
    val codigo = rememberSaveable { mutableStateOf("") }
    // trim drops the trailing space when the device model is empty, leaving just "Comanda".
    val nome = rememberSaveable { mutableStateOf("Comanda ${Build.MODEL.orEmpty()}".trim()) }

    Column(Modifier.fillMaxSize()) {
        // Back navigation is offered only when a gateway exists; otherwise the user must pair or
        // enter demo mode to leave this screen.
        Barra(
            titulo = "Configurar aparelho",
            subtitulo = "Pareamento com o PDV",
            onVoltar = if (e.gateway != null) ({ e.voltar() }) else null
        )
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.TopCenter
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 520.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                AvisoAtualizacao(compacto = true)

                // Pareamento atual
                if (cred != null) {
                    Cartao(Modifier.fillMaxWidth()) {
                        // A blank store name falls back to a generic label so the sentence still
                        // reads correctly.
                        Texto("Pareado com " + cred.nomeLoja.ifBlank { "o PDV" }, peso = FontWeight.ExtraBold)
                        Texto(
                            "${cred.ip}:${cred.porta}",
                            size = 13.sp,
                            color = LocalCores.current.apagado,
                            modifier = Modifier.padding(top = 2.dp, bottom = 10.dp)
                        )
                        Botao("Remover pareamento", { e.removerPareamento() }, Modifier.fillMaxWidth(), EstiloBotao.PERIGO)
                    }
                }

                if (e.gateway?.demonstracao == true) {
                    Cartao(Modifier.fillMaxWidth()) {
                        Texto("Modo demonstração ativo", peso = FontWeight.ExtraBold)
                        Texto(
                            "Nada é enviado a um PDV de verdade.",
                            size = 13.sp,
                            color = LocalCores.current.apagado,
                            modifier = Modifier.padding(top = 2.dp, bottom = 10.dp)
                        )
                        // Leaving demo mode calls the same action as removing a real pairing.
                        Botao("Sair do modo demonstração", { e.removerPareamento() }, Modifier.fillMaxWidth())
                    }
                }

                Rotulo("Parear com o PDV")
                Texto(
                    "No PDV, clique em “Parear aparelho” e digite aqui o código de 6 dígitos que aparecer.",
                    size = 14.sp,
                    color = LocalCores.current.apagado
                )

                // Descoberta só preenche IP e porta, nunca pareia sozinha.
                Botao(
                    if (e.procurando) "Procurando na rede…" else "Procurar PDV na rede",
                    { e.procurarPdv() },
                    Modifier.fillMaxWidth(),
                    habilitado = !e.procurando
                )
                for (encontrado in e.encontrados) {
                    // The match compares only the IP, so two discovered entries on the same IP
                    // with different ports are both marked as chosen.
                    val escolhido = encontrado.ip == ip.value
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (escolhido) LocalCores.current.ocupadaFundo else LocalCores.current.cartao)
                            .clickable {
                                // Tapping a result overwrites whatever was typed in both fields
                                // but does not pair; the code and name are still required.
                                ip.value = encontrado.ip
                                porta.value = encontrado.porta.toString()
                            }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Texto(encontrado.nomeLoja.ifBlank { "PDV" }, peso = FontWeight.Bold)
                            Texto("${encontrado.ip}:${encontrado.porta}", size = 12.sp, color = LocalCores.current.apagado)
                        }
                        if (escolhido) Texto("✓", color = LocalCores.current.marca, peso = FontWeight.ExtraBold)
                    }
                }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Rotulo("IP do PDV")
                        // Trimming on every keystroke removes a trailing space as soon as it is
                        // typed, including from pasted text.
                        Campo(ip.value, { ip.value = it.trim() }, Modifier.fillMaxWidth(), placeholder = "192.168.0.10", teclado = KeyboardType.Uri, imeAcao = ImeAction.Next)
                    }
                    Column(modifier = Modifier.widthIn(max = 110.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Rotulo("Porta")
                        // Non-digits are stripped and the result is capped at 5 characters, so a
                        // pasted "80-80" becomes "8080".
                        Campo(porta.value, { porta.value = it.filter(Char::isDigit).take(5) }, Modifier.fillMaxWidth(), teclado = KeyboardType.Number, imeAcao = ImeAction.Next)
                    }
                }

                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Rotulo("Código de pareamento")
                    // NumberPassword masks the code, and the filter turns a pasted "123 456" into
                    // "123456".
                    Campo(
                        codigo.value,
                        { codigo.value = it.filter(Char::isDigit).take(6) },
                        Modifier.fillMaxWidth(),
                        placeholder = "6 dígitos",
                        teclado = KeyboardType.NumberPassword,
                        imeAcao = ImeAction.Next
                    )
                }

                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Rotulo("Nome deste aparelho")
                    // The keyboard action on this last field confirms through a different function
                    // than the Parear button, so both entry points need to stay in step.
                    Campo(
                        nome.value,
                        { nome.value = it.take(40) },
                        Modifier.fillMaxWidth(),
                        acaoImeLinha = { confirmarPareamentoTeclado(e, ip, porta, codigo, nome) }
                    )
                }

                Botao(
                    "Parear",
                    { confirmarPareamentoBotao(e, ip, porta, codigo, nome) },
                    Modifier.fillMaxWidth(),
                    EstiloBotao.PRIMARIO,
                    altura = 54.dp
                )

                Divisor(Modifier.padding(vertical = 8.dp))
                Texto(
                    "Sem PDV por perto? Use o modo demonstração para conhecer e treinar.",
                    size = 14.sp,
                    color = LocalCores.current.apagado
                )
                Botao("Usar modo demonstração", { e.usarDemonstracao() }, Modifier.fillMaxWidth())
            }
        }
    }
}
