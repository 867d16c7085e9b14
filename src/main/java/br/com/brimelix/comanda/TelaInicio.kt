package br.com.brimelix.comanda

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.brimelix.comanda.core.Rede
import br.com.brimelix.comanda.core.Vendedor

/**
 * Login screen for the waiter. When the vendor list has loaded, the vendor is picked from it and
 * login sends both name and id. If the list failed to load, a free-text field takes the vendor
 * instead. The Entrar button and the password field's keyboard action share the same `entrar`
 * lambda.
 */
@Composable
fun TelaLogin(e: ComandaEstado) {
    val c = LocalCores.current
    // Começa com o último vendedor usado.
    var vendedor by rememberSaveable { mutableStateOf(e.ultimoVendedor) }
    // The chosen id survives recreation through rememberSaveable. It starts from
    // `e.ultimoVendedorId`, so the selector opens on the last vendor as long as that id is still
    // in the list.
    var escolhidoId by rememberSaveable { mutableStateOf(e.ultimoVendedorId) }
    // Plain remember: after the activity is recreated, the dropdown starts closed and the typed
    // password is empty again.
    var listaAberta by remember { mutableStateOf(false) }
    var senha by remember { mutableStateOf("") }
    // Runs on first composition and again whenever `e.gateway` becomes a different value.
    // Switching between a paired PDV and demo mode therefore reloads the vendor list.
    LaunchedEffect(e.gateway) { e.carregarVendedores() }

    val lista = e.vendedores
    // Resolve o item exibido pelo id persistido (nomes na lista, não necessariamente
    // únicos). Se a lista tiver um item só, ele é o "escolhido" sem precisar tocar.
    val escolhido = lista?.firstOrNull { it.id == escolhidoId } ?: lista?.singleOrNull()
    // The mode is chosen by whether the list is non-null, not by whether it is empty. With a
    // loaded but empty list, or nothing chosen, the three-argument call gets empty name and id.
    // The two-argument call only happens when no list exists.
    val entrar = {
        if (lista != null) e.entrar(escolhido?.nome ?: "", senha, escolhido?.id ?: "")
        else e.entrar(vendedor, senha)
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 380.dp).fillMaxWidth()
                .verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Column {
                Logo(fontSize = 26.sp)
                Texto("Comanda do garçom", cor = c.apagado, modifier = Modifier.padding(top = 2.dp))
            }
            SituacaoConexao(e)
            AvisoAtualizacao()
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Rotulo("Vendedor")
                // Branch order matters. A list that is already loaded keeps showing while a reload
                // runs, because it is tested before `carregandoVendedores`. The text field only
                // appears when there is no list and no load in progress.
                when {
                    // Com a lista carregada, o vendedor é escolhido nela em vez de digitado.
                    lista != null && lista.isNotEmpty() -> SeletorVendedor(
                        lista, escolhido, listaAberta,
                        { listaAberta = !listaAberta },
                        {
                            // Picking a vendor stores only its id. `escolhido` is then re-derived
                            // from the list on the next recomposition, and the dropdown closes.
                            escolhidoId = it.id
                            listaAberta = false
                        })
                    lista != null -> {
                        Texto(
                            "Nenhum vendedor com PIN neste PDV. Na retaguarda, em " +
                                "Usuários, marque o perfil Vendedor, informe o PIN e " +
                                "sincronize o PDV.",
                            cor = c.erro,
                            tamanho = 13.sp
                        )
                        // Retries the load without leaving the screen. If the retry finds vendors,
                        // the first branch above takes over.
                        LinkTexto("Atualizar lista") { e.carregarVendedores() }
                    }
                    e.carregandoVendedores -> Texto(
                        "Carregando vendedores…",
                        cor = c.apagado,
                        tamanho = 14.sp
                    )
                    // Falha ao listar: campo de texto como opção de último recurso.
                    else -> {
                        Campo(
                            vendedor, { vendedor = it },
                            Modifier.fillMaxWidth(), placeholder = "Usuário ou nome",
                            imeAcao = ImeAction.Next
                        )
                        // When this load succeeds, the text field is replaced by the selector.
                        // Whatever was typed in `vendedor` is no longer used by `entrar`, because
                        // `lista` is then non-null.
                        LinkTexto("Carregar lista de vendedores") { e.carregarVendedores() }
                    }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Rotulo("Senha")
                Campo(
                    senha,
                    { senha = it },
                    Modifier.fillMaxWidth(),
                    placeholder = "Senha do vendedor",
                    teclado = KeyboardType.Password,
                    protegido = true,
                    aoConcluir = entrar
                )
            }
            // The error comes from `ComandaEstado`. It is shown only while non-empty and is not
            // cleared by anything on this screen.
            if (e.erroLogin.isNotEmpty()) {
                Texto(e.erroLogin, cor = c.erro, tamanho = 13.sp)
            }
            // The hint appears only when a gateway exists and is in demo mode. A null gateway
            // counts as not demo.
            if (e.gateway?.demonstracao == true) {
                Texto(
                    "Modo demonstração: qualquer vendedor e senha entram.",
                    cor = c.apagado, tamanho = 12.sp
                )
            }
            Botao(
                "Entrar", aoClicar = entrar, modifier = Modifier.fillMaxWidth(),
                estilo = EstiloBotao.PRIMARIO, altura = 54.dp, tamanhoTexto = 16.sp
            )
            // Atalho para as configurações do aparelho.
            Texto(
                "Configurar aparelho",
                cor = c.marca,
                tamanho = 13.sp,
                peso = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { e.abrirConfig() }
                    .padding(10.dp)
            )
            // Footer with the app version and the name of the hardware profile in `e.hardware`.
            Texto(
                "versão ${e.versao} · ${e.hardware.nome}",
                cor = c.apagado,
                tamanho = 11.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )
        }
    }
}

// Draws the vendor selector: a header row that shows the chosen vendor and toggles the list,
// and, when open, a scrollable list of vendors where one can be picked.
@Composable
private fun SeletorVendedor(
    lista: List<Vendedor>,
    escolhido: Vendedor?,
    aberto: Boolean,
    aoAlternar: () -> Unit,
    aoEscolher: (Vendedor) -> Unit,
) {
    val c = LocalCores.current
    val formaCard = RoundedCornerShape(10.dp)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Cabecalho do seletor — mostra o escolhido e abre/fecha a lista.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp).clip(formaCard)
                .background(c.cartao)
                .border(1.dp, if (aberto) c.marca else c.linha, formaCard)
                .clickable(onClick = aoAlternar)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f lets the name take the free width, so the arrow stays at the right end. A
            // long name is cut to one line.
            Texto(
                escolhido?.nome ?: "Toque para escolher",
                modifier = Modifier.weight(1f),
                tamanho = 16.sp,
                peso = if (escolhido == null) FontWeight.Medium else FontWeight.SemiBold,
                cor = if (escolhido == null) c.apagado else c.texto,
                maxLinhas = 1,
            )
            Texto(if (aberto) "▴" else "▾",
                tamanho = 16.sp, cor = c.apagado)
        }

        // The list is composed only while open. The 280 dp cap over 50 dp rows shows about five
        // and a half rows; longer lists scroll inside the card.
        if (aberto) {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .heightIn(max = 280.dp)
                    .clip(formaCard)
                    .background(c.cartao)
                    .border(1.dp, c.linha, formaCard)
                    .verticalScroll(rememberScrollState())
            ) {
                lista.forEachIndexed { i, vend ->
                    val ehEscolhido = vend.id == escolhido?.id
                    // Keyed on both the callback and the vendor. Each row reuses one click lambda
                    // across recompositions, and a new one is made only when either key changes.
                    val escolher = remember(aoEscolher, vend) { { aoEscolher(vend) } }
                    Row(
                        modifier = Modifier.fillMaxWidth().height(50.dp).clickable(onClick = escolher)
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Texto(
                            vend.nome, modifier = Modifier.weight(1f),
                            tamanho = 15.5.sp,
                            peso = if (ehEscolhido) FontWeight.Bold else FontWeight.SemiBold,
                            cor = if (ehEscolhido) c.marca else c.texto,
                            maxLinhas = 1,
                        )
                        if (ehEscolhido) {
                            Texto("✓", tamanho = 16.sp, peso = FontWeight.Bold, cor = c.marca)
                        }
                    }
                    // A divider goes between rows only. With three vendors, dividers follow
                    // indices 0 and 1 but not 2.
                    if (i < lista.lastIndex) Divisor()
                }
            }
        }
    }
}

/** Texto em link, para ações de menor destaque. */
@Composable
private fun LinkTexto(texto: String, aoClicar: () -> Unit) {
    // Clip comes before clickable so the ripple has rounded corners. Padding comes after
    // clickable, so the padded area also responds to taps.
    Texto(texto, tamanho = 13.sp, peso = FontWeight.Bold,
          cor = LocalCores.current.marca,
          modifier = Modifier.clip(RoundedCornerShape(8.dp))
              .clickable(onClick = aoClicar).padding(horizontal = 2.dp, vertical = 6.dp))
}

/** Faixa com a situação da conexão com o PDV (demonstração, conectado, sem conexão ou não pareado). */
@Composable
private fun SituacaoConexao(e: ComandaEstado) {
    val c = LocalCores.current
    val demo = e.gateway?.demonstracao == true
    val cred = e.credencial
    // Demo wins over any credential. A stored credential shows green only while `e.conectado` is
    // true; otherwise it shows red with the IP it tries. No credential means not paired.
    val (texto, ok) = when {
        demo -> "Modo demonstração (sem PDV)" to true
        // A blank store name is shown as "loja".
        cred != null && e.conectado -> "PDV: ${cred.nomeLoja.ifBlank { "loja" }} · ${cred.ip}" to true
        cred != null -> "Sem conexão com o PDV (${cred.ip})" to false
        else -> "Aparelho não pareado" to false
    }
    // Background colour and dot/text colour use the same precedence: warning for demo, then ok,
    // then error. The `ok` flag only separates the two non-demo cases.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(if (demo) c.avisoFundo else if (ok) c.okFundo else c.erroFundo)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        val l = if (demo) c.aviso else if (ok) c.ok else c.erro
        Box(Modifier.size(8.dp).clip(CircleShape).background(l))
        Texto(texto, tamanho = 13.sp, cor = l, maxLinhas = 2)
    }
}

/**
 * Pairing screen. Fields for IP, port, six-digit code and device name feed `e.parear`. Network
 * discovery and the list of found PDVs only fill IP and port. It also shows cards to remove the
 * current pairing or leave demo mode, and a button to enter demo mode.
 */
@Composable
fun TelaConfig(e: ComandaEstado) {
    val cred = e.credencial
    // The initial values are read once from the credential present at first composition. The
    // fields keep their text if `e.credencial` changes later while the screen stays open.
    val ip = rememberSaveable { mutableStateOf(cred?.ip ?: "") }
    // Without a credential, the port field starts at `Rede.PORTA_PADRAO`, kept as text so it can
    // be edited.
    val porta = rememberSaveable { mutableStateOf((cred?.porta ?: Rede.PORTA_PADRAO).toString()) }
    val codigo = rememberSaveable { mutableStateOf("") }
    // `orEmpty` guards a null model, and `trim` drops the trailing space that would follow
    // "Comanda" if the model were empty.
    val nome = rememberSaveable { mutableStateOf("Comanda ${Build.MODEL.orEmpty()}".trim()) }

    Column(Modifier.fillMaxSize()) {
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
                AvisoAtualizacao(mostrarEmDia = true)

                // Pareamento atual
                if (cred != null) {
                    // Shown only while a credential exists. `removerPareamento` is what clears it.
                    Cartao(Modifier.fillMaxWidth()) {
                        Texto("Pareado com " + cred.nomeLoja.ifBlank { "o PDV" }, peso = FontWeight.ExtraBold)
                        Texto(
                            "${cred.ip}:${cred.porta}",
                            tamanho = 13.sp,
                            cor = LocalCores.current.apagado,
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
                            tamanho = 13.sp,
                            cor = LocalCores.current.apagado,
                            modifier = Modifier.padding(top = 2.dp, bottom = 10.dp)
                        )
                        // Leaving demo mode calls the same `removerPareamento` as removing a real
                        // pairing.
                        Botao("Sair do modo demonstração", { e.removerPareamento() }, Modifier.fillMaxWidth())
                    }
                }

                Rotulo("Parear com o PDV")
                Texto(
                    "No PDV, clique em “Parear aparelho” e digite aqui o código de 6 dígitos que aparecer.",
                    tamanho = 14.sp,
                    cor = LocalCores.current.apagado
                )

                // Descoberta só preenche IP e porta, nunca pareia sozinha.
                Botao(
                    if (e.procurando) "Procurando na rede…" else "Procurar PDV na rede",
                    { e.procurarPdv() },
                    Modifier.fillMaxWidth(),
                    habilitado = !e.procurando
                )
                // Tapping a found PDV copies its IP and port into the fields. The match for the
                // highlight and check mark compares IP only, so two entries with the same IP and
                // different ports both appear chosen.
                for (encontrado in e.encontrados) {
                    val escolhido = encontrado.ip == ip.value
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (escolhido) LocalCores.current.ocupadaFundo else LocalCores.current.cartao)
                            .clickable {
                                ip.value = encontrado.ip
                                porta.value = encontrado.porta.toString()
                            }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Texto(encontrado.nomeLoja.ifBlank { "PDV" }, peso = FontWeight.Bold)
                            Texto("${encontrado.ip}:${encontrado.porta}", tamanho = 12.sp, cor = LocalCores.current.apagado)
                        }
                        if (escolhido) Texto("✓", cor = LocalCores.current.marca, peso = FontWeight.ExtraBold)
                    }
                }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Rotulo("IP do PDV")
                        // Each edit is trimmed, so spaces at either end cannot stay in the IP.
                        Campo(ip.value, { ip.value = it.trim() }, Modifier.fillMaxWidth(), placeholder = "192.168.0.10", teclado = KeyboardType.Uri, imeAcao = ImeAction.Next)
                    }
                    Column(modifier = Modifier.widthIn(max = 110.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Rotulo("Porta")
                        // Non-digits are dropped and the text is cut to five characters. Example:
                        // "80a81" becomes "8081" and "123456" becomes "12345". No range check
                        // happens here, so "99999" stays.
                        Campo(porta.value, { porta.value = it.filter(Char::isDigit).take(5) }, Modifier.fillMaxWidth(), teclado = KeyboardType.Number, imeAcao = ImeAction.Next)
                    }
                }

                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Rotulo("Código de pareamento")
                    // Keeps digits only, up to six. A pasted "12-34-56" becomes "123456".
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
                    // The keyboard action on this last field confirms just as the Parear button does.
                    Campo(
                        nome.value,
                        { nome.value = it.take(40) },
                        Modifier.fillMaxWidth(),
                        aoConcluir = { e.parear(ip.value, porta.value, codigo.value, nome.value) }
                    )
                }

                // All four values go to `parear` as raw strings, port included. Any parsing or
                // validation happens there.
                Botao(
                    "Parear",
                    { e.parear(ip.value, porta.value, codigo.value, nome.value) },
                    Modifier.fillMaxWidth(),
                    EstiloBotao.PRIMARIO,
                    altura = 54.dp
                )

                Divisor(Modifier.padding(vertical = 8.dp))
                Texto(
                    "Sem PDV por perto? Use o modo demonstração para conhecer e treinar.",
                    tamanho = 14.sp,
                    cor = LocalCores.current.apagado
                )
                // Demo mode needs no IP, port or code.
                Botao("Usar modo demonstração", { e.usarDemonstracao() }, Modifier.fillMaxWidth())
            }
        }
    }
}
