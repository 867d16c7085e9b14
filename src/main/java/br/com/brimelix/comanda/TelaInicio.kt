package br.com.brimelix.comanda

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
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

@Composable
fun TelaLogin(e: ComandaEstado) {
    val c = localCores.current
    // Começa com o último vendedor usado.
    var vendedor by rememberSaveable { mutableStateOf(e.ultimoVendedor) }
    // The choice is kept by id and survives recreation. The list is matched against it on each
    // composition, so an id missing from a new list leaves nothing chosen.
    var escolhidoId by rememberSaveable { mutableStateOf(e.ultimoVendedorId) }
    var listaAberta by remember { mutableStateOf(false) }
    // Unlike the seller fields, the password is not saveable, so it starts empty again when the
    // screen is recreated.
    var senha by remember { mutableStateOf("") }
    // Keyed on the gateway, so the sellers are fetched again whenever the gateway changes.
    LaunchedEffect(e.gateway) { e.carregarVendedores() }

    val lista = e.vendedores
    // Resolve o item exibido pelo id persistido (nomes na lista, não necessariamente
    // únicos). Se a lista tiver um item só, ele é o "escolhido" sem precisar tocar.
    val escolhido = lista?.firstOrNull { it.id == escolhidoId } ?: lista?.singleOrNull()
    // With a list loaded, login sends the chosen seller's name and id, or empty strings if none is
    // chosen. Without a list, it sends the typed name and no id.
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
                Texto("Comanda do garçom", color = c.apagado, modifier = Modifier.padding(top = 2.dp))
            }
            SituacaoConexao(e)
            AvisoAtualizacao()
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Rotulo("Vendedor")
                // Branch order matters: a loaded list wins even while a reload is running, and the
                // text field appears only when there is no list and nothing is loading.
                when {
                    // Com a lista carregada, o vendedor é escolhido nela em vez de digitado.
                    lista != null && lista.isNotEmpty() -> SeletorVendedor(
                        lista, escolhido, listaAberta,
                        { listaAberta = !listaAberta },
                        {
                            // Picking a seller also closes the dropdown.
                            escolhidoId = it.id
                            listaAberta = false
                        })
                    lista != null -> {
                        Texto(
                            "Nenhum vendedor com PIN neste PDV. Na retaguarda, em " +
                                "Usuários, marque o perfil Vendedor, informe o PIN e " +
                                "sincronize o PDV.",
                            color = c.erro,
                            fontSize = 13.sp
                        )
                        LinkTexto("Atualizar lista") { e.carregarVendedores() }
                    }
                    e.carregandoVendedores -> Texto(
                        "Carregando vendedores…",
                        color = c.apagado,
                        fontSize = 14.sp
                    )
                    // Falha ao listar: campo de texto como opção de último recurso.
                    else -> {
                        Campo(
                            vendedor, { vendedor = it },
                            Modifier.fillMaxWidth(), label = "Usuário ou nome",
                            imeAction = ImeAction.Next
                        )
                        LinkTexto("Carregar lista de vendedores") { e.carregarVendedores() }
                    }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Rotulo("Senha")
                // The keyboard's Done action runs the same login as the button.
                Campo(
                    senha,
                    { senha = it },
                    Modifier.fillMaxWidth(),
                    label = "Senha do vendedor",
                    type = KeyboardType.Password,
                    senha = true,
                    onDone = entrar
                )
            }
            if (e.erroLogin.isNotEmpty()) {
                Texto(e.erroLogin, color = c.erro, fontSize = 13.sp)
            }
            // Comparing with true also covers a null gateway, which hides the notice.
            if (e.gateway?.demonstracao == true) {
                Texto(
                    "Modo demonstração: qualquer vendedor e senha entram.",
                    color = c.apagado, fontSize = 12.sp
                )
            }
            Botao(
                "Entrar", onClick = entrar, modifier = Modifier.fillMaxWidth(),
                estilo = EstiloBotao.PRIMARIO, altura = 54.dp, fontSize = 16.sp
            )
            // Atalho para as configurações do aparelho.
            Texto(
                "Configurar aparelho",
                color = c.marca,
                fontSize = 13.sp,
                weight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { e.abrirConfig() }
                    .padding(10.dp)
            )
            Texto(
                "versão ${e.versao} · ${e.hardware.nome}",
                color = c.apagado,
                fontSize = 11.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )
        }
    }
}
