/*
 * Keeps the observable state of a table-service ordering client for a PDV server, along with the
 * actions that change it. Each property is Compose state, so screens recompose when an action
 * assigns it. Navigation is `tela` plus an optional `folha` overlay on top. Actions that talk to
 * the server first copy `gateway` and `sessao` into locals and return early if either is missing,
 * then pass a suspend block to `executar`, which launches it in `escopo`. Items wait per table in
 * `carrinhos` until `enviar`, and closing a bill builds up `recebimento`, from which `calculo`
 * derives the totals.
 */
package br.com.brimelix.comanda

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import br.com.brimelix.comanda.core.Cardapio
import br.com.brimelix.comanda.core.Conta
import br.com.brimelix.comanda.core.Credencial
import br.com.brimelix.comanda.core.ErroPdv
import br.com.brimelix.comanda.core.FormaPagamento
import br.com.brimelix.comanda.core.GatewayDemo
import br.com.brimelix.comanda.core.GatewayLan
import br.com.brimelix.comanda.core.ItemConta
import br.com.brimelix.comanda.core.Opcao
import br.com.brimelix.comanda.core.Pagamento
import br.com.brimelix.comanda.core.PainelMesas
import br.com.brimelix.comanda.core.PdvEncontrado
import br.com.brimelix.comanda.core.PdvGateway
import br.com.brimelix.comanda.core.Produto
import br.com.brimelix.comanda.core.Rede
import br.com.brimelix.comanda.core.Sessao
import br.com.brimelix.comanda.core.SituacaoMesa
import br.com.brimelix.comanda.core.TipoPagamento
import br.com.brimelix.comanda.core.Vendedor
import br.com.brimelix.comanda.core.centavos
import br.com.brimelix.comanda.hardware.Hardware
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Estado da comanda e regras de uso do PDV. */
class ComandaEstado(
    internal val prefs: Preferencias,
    private val escopo: CoroutineScope,
    internal val hardware: Hardware,
    internal val versao: String,
) {

    // ── Conexão ──────────────────────────────────────────────────────────────────
    var gateway: PdvGateway? by mutableStateOf(criarGateway()); internal set
    /**
     * Property initializers run top to bottom, so `gateway` is already built here. Without a saved
     * pairing or demo mode it is null, and the app opens on configuration instead of login.
     */
    var tela: Tela by mutableStateOf(if (gateway == null) Tela.CONFIG else Tela.LOGIN); internal set
    /**
     * Null means logged out. Most server actions below return early while it is null.
     */
    var sessao: Sessao? by mutableStateOf(null); internal set
    var cardapio: Cardapio? by mutableStateOf(null); internal set

    // ── Mesas ────────────────────────────────────────────────────────────────────
    var painel: PainelMesas? by mutableStateOf(null); internal set
    /**
     * Table in focus. It stays 0 until `selecionarMesa` sets it, and it is the default table for
     * the cart helpers.
     */
    var mesaAtual by mutableIntStateOf(0); private set
    /** Conta da mesa em foco, como o PDV devolveu. */
    var conta: Conta? by mutableStateOf(null); internal set
    /**
     * Payment draft for closing. It is always replaced through `copy`, so Compose sees a new value
     * on every change.
     */
    var recebimento by mutableStateOf(Recebimento()); internal set
    var concluido: Concluido? by mutableStateOf(null); internal set

    // ── Interface ────────────────────────────────────────────────────────────────
    var aviso: Aviso? by mutableStateOf(null)
    /**
     * Overlay sheet. While it is non-null, `voltar` only closes it.
     */
    var folha: Folha? by mutableStateOf(null)
    /**
     * Read by `executar` to silently drop a second blocking request while one is running.
     */
    var ocupado by mutableStateOf(false); internal set
    /** Se a última chamada ao PDV teve conexão. */
    var conectado by mutableStateOf(true); internal set
    /**
     * Starts from saved preferences. `alternarTema` writes every change back.
     */
    var escuro by mutableStateOf(prefs.escuro); private set

    // ── Login ────────────────────────────────────────────────────────────────────
    var erroLogin by mutableStateOf(""); internal set

    // ── Cardápio ─────────────────────────────────────────────────────────────────
    var busca by mutableStateOf("")
    /**
     * `selecionarMesa` resets to this same literal, so the two must stay equal.
     */
    var categoria by mutableStateOf("__mais_pedidos")

    // ── Descoberta e pareamento ──────────────────────────────────────────────────
    var procurando by mutableStateOf(false); private set
    var encontrados by mutableStateOf<List<PdvEncontrado>>(emptyList()); private set

    /** Onde cada mesa aberta guarda o que ainda não foi enviado ao PDV. */
    internal val carrinhos = mutableStateMapOf<Int, List<ItemCarrinho>>()
    /**
     * Records whether the account screen was reached from the product screen. This lets `voltar`
     * return there instead of to the table list.
     */
    private var contaVeioDosProdutos = false

    /**
     * Lançamento pendente por mesa: o id que cada mesa manda ao PDV no próximo envio.
     * Reenviar o mesmo carrinho reaproveita o id; mudar o carrinho o descarta.
     */
    internal val lancamentoPendente = mutableMapOf<Int, String>()

    // ── Lista de garçons (vendedores) ────────────────────────────────────────────
    var vendedores: List<Vendedor>? by mutableStateOf(null); internal set
    /**
     * Guards `carregarVendedores` against overlapping loads.
     */
    var carregandoVendedores by mutableStateOf(false); private set

    // Último vendedor que entrou neste aparelho.
    val ultimoVendedor: String get() = prefs.ultimoVendedor
    val ultimoVendedorId: String get() = prefs.ultimoVendedorId

    /**
     * Only a LAN gateway carries a credential. Demo mode and an unpaired device both give null.
     */
    val credencial: Credencial? get() = (gateway as? GatewayLan)?.credencial

    /** Se há para onde voltar: folha aberta ou tela interna. */
    val podeVoltar get() = folha != null
        || tela in setOf(Tela.MESA, Tela.ADICIONAR, Tela.FECHAR, Tela.CONCLUIDO)
        || (tela == Tela.CONFIG && gateway != null)

    /**
     * The demo flag wins over a saved credential. The LAN gateway gets a callback that stores any
     * credential it reports back into preferences.
     */
    private fun criarGateway(): PdvGateway? =
        when {
            prefs.demonstracao -> GatewayDemo()
            else -> prefs.credencial?.let { savedCred ->
                GatewayLan(savedCred) { prefs.credencial = it }
            }
        }

    /**
     * Each call replaces the previous notice rather than queueing it.
     */
    fun avisar(texto: String, erro: Boolean = false) { aviso = Aviso(texto, erro) }

    /** Se a mesa aparece como livre no painel. */
    fun mesaLivre(numero: Int = mesaAtual): Boolean =
        painel?.mesas?.firstOrNull { it.numero == numero }?.situacao == SituacaoMesa.LIVRE

    /**
     * Roda um bloco que chama o PDV e trata os erros.
     * Com `bloquear`, ignora o pedido se já houver outro em andamento e marca `ocupado`.
     */
    private fun executar(bloquear: Boolean = true, acao: suspend () -> Unit) {
        // A dropped request shows nothing to the user. Non-blocking reads skip this check and run
        // even during a blocking call.
        if (bloquear && ocupado) return
        // The block is wrapped in `Execucao` together with this state object and the `bloquear`
        // flag.
        escopo.launch { Execucao(bloquear, this@ComandaEstado, acao)() }
    }

    /**
     * The connection flag is updated first, then exactly one branch runs. An expired session takes
     * precedence over a missing authorization.
     */
    internal fun tratarErro(e: ErroPdv) {
        if (e.semConexao) conectado = false
        when {
            e.sessaoExpirada -> {
                // Session and sheet are cleared before the screen switch, so the login screen
                // opens showing this message.
                sessao = null; folha = null; erroLogin = "Sua sessão expirou. Entre de novo."
                tela = Tela.LOGIN
            }
            e.semAcesso -> avisar(
                "Este aparelho não está autorizado no PDV. Faça o pareamento de novo.", erro = true,
            )
            else -> avisar(e.message ?: "Erro no PDV.", erro = true)
        }
    }

    // ── Configuração / pareamento ────────────────────────────────────────────────

    fun abrirConfig() { tela = Tela.CONFIG }

    /**
     * The whole result list is replaced by each search. An empty result adds an error notice.
     */
    fun procurarPdv() {
        if (procurando) return
        escopo.launch {
            procurando = true
            encontrados = Rede.procurar()
            procurando = false
            if (encontrados.isEmpty()) avisar(
                "Nenhum PDV respondeu. Confira o Wi-Fi ou digite o IP.", erro = true,
            )
        }
    }

    /**
     * The port falls back to `Rede.PORTA_PADRAO` when it is blank or not a number, e.g. "80a". The
     * IP is checked before the code, and both checks happen before any network call.
     */
    fun parear(ip: String, portaTexto: String, codigo: String, nomeAparelho: String) {
        val porta = portaTexto.trim().toIntOrNull() ?: Rede.PORTA_PADRAO
        if (!Rede.ipLocal(ip)) {
            avisar("Informe o IP do PDV na rede da loja (ex.: 192.168.0.10).", erro = true); return
        }
        // Only the length is checked, and it is counted after trimming.
        if (codigo.trim().length != 6) {
            avisar("O código de pareamento tem 6 dígitos.", erro = true); return
        }
        executar { Pareamento(ip, porta, codigo, nomeAparelho, this)() }
    }

    /**
     * Vendor list, session and login error are reset, so nothing from the previous gateway shows
     * on the login screen.
     */
    fun usarDemonstracao() {
        prefs.demonstracao = true
        gateway = GatewayDemo()
        vendedores = null
        sessao = null
        erroLogin = ""
        tela = Tela.LOGIN
    }

    /**
     * Clearing both the credential and the demo flag makes `criarGateway` return null on the next
     * start, so the app opens on configuration again.
     */
    fun removerPareamento() {
        prefs.credencial = null
        prefs.demonstracao = false
        gateway = null
        sessao = null; painel = null
        carrinhos.clear()
        tela = Tela.CONFIG
    }

    // ── Login ────────────────────────────────────────────────────────────────────

    /** Lista os garçons cadastrados no PDV. */
    fun carregarVendedores() {
        val g = gateway ?: return
        if (carregandoVendedores) return
        escopo.launch {
            carregandoVendedores = true
            try {
                vendedores = g.vendedores()
                conectado = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: ErroPdv) {
                // Every failure leaves `vendedores` null. Only an `ErroPdv` that reports no
                // connection, or an I/O failure, marks the device offline.
                if (e.semConexao) conectado = false
                vendedores = null
            } catch (e: IOException) {
                conectado = false
                vendedores = null
            } catch (e: Exception) {
                vendedores = null
            } finally { carregandoVendedores = false }
        }
    }

    fun entrar(vendedor: String, senha: String, vendedorId: String = "") {
        val g = gateway ?: return
        erroLogin = ""
        // Validation happens before any call. When both fields are blank, the vendor message wins.
        if (vendedor.isBlank() || senha.isBlank()) {
            erroLogin = if (vendedor.isBlank()) "Escolha o vendedor." else "Informe a senha."
            return
        }
        executar { entrar(g, vendedor, senha, vendedorId) }
    }

    /**
     * Gateway and session are captured before the fields are nulled. Local state is cleared at
     * once, and the server session is ended in the background, so the screen never waits on the
     * network.
     */
    fun sair() {
        val g = gateway
        val s = sessao
        sessao = null; folha = null; painel = null; conta = null
        carrinhos.clear(); lancamentoPendente.clear()
        tela = Tela.LOGIN
        if (g != null && s != null) escopo.launch { encerrarSessao(g, s) }
    }

    fun alternarTema() {
        escuro = !escuro
        prefs.escuro = escuro
    }

    // ── Mesas ────────────────────────────────────────────────────────────────────

    /** Recarrega o painel. Em modo silencioso, atualiza em segundo plano. */
    fun atualizarMesas(silencioso: Boolean = false) {
        // Both gateway and session must exist. Otherwise nothing is loaded.
        val g = gateway ?: return
        val s = sessao ?: return
        // Pedido da tela: passa por executar, com avisos de erro.
        if (!silencioso) { executar(bloquear = false) { atualizarMesas(g, s) }; return }
        // Em segundo plano: falhas só mudam o estado da conexão, salvo sessão expirada.
        escopo.launch { try {
            atualizarMesas(g, s)
            conectado = true
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // An expired session still goes through `tratarErro`, so the user lands on login.
            // Other `ErroPdv` values without `semConexao` are ignored, and any other exception
            // counts as lost connection.
            if (e is ErroPdv) when { e.sessaoExpirada -> tratarErro(e); e.semConexao -> conectado = false }
            else conectado = false
        } }
    }

    /**
     * An unknown number is rejected only when a panel is loaded; with `painel` null any number is
     * accepted. The old `conta` is cleared so the previous table's account never shows under the
     * new number.
     */
    private fun selecionarMesa(numero: Int): Boolean {
        val p = painel
        if (p != null && p.mesas.none { it.numero == numero }) {
            avisar("Mesa $numero não existe.", erro = true); return false
        }
        mesaAtual = numero; conta = null; busca = ""; categoria = "__mais_pedidos"
        return true
    }

    /** Abre a mesa: em tela larga vai à conta, senão ao cardápio. */
    fun abrirMesa(numero: Int, largo: Boolean) {
        if (!selecionarMesa(numero)) return
        // Wide layouts show the account first; narrow ones go straight to the menu. The account
        // loads either way.
        tela = if (largo) Tela.MESA else Tela.ADICIONAR
        carregarConta()
    }

    /**
     * Opens the table menu sheet. The account reached from here did not come from the product
     * screen.
     */
    fun menuMesa(numero: Int) {
        if (!selecionarMesa(numero)) return
        contaVeioDosProdutos = false
        folha = Folha.MenuMesa
        carregarConta()
    }

    fun conferirConsumo() {
        folha = null; contaVeioDosProdutos = false; tela = Tela.MESA
        carregarConta()
    }

    fun carregarConta() {
        val g = gateway ?: return
        val s = sessao ?: return
        // The table is copied now, so the load targets the table chosen at call time even if the
        // focus changes before it runs.
        val n = mesaAtual
        // Só leitura: não bloqueia a tela.
        executar(bloquear = false) { carregarConta(g, s, n) }
    }

    /**
     * The flag is true only when leaving the product screen. That is what lets `voltar` return
     * there.
     */
    fun irParaConta() { contaVeioDosProdutos = tela == Tela.ADICIONAR; tela = Tela.MESA; carregarConta() }
    fun irParaAdicionar() { tela = Tela.ADICIONAR }

    fun voltarMesas() {
        folha = null; busca = ""; tela = Tela.MESAS
        atualizarMesas(silencioso = true)
    }

    /**
     * The first matching branch wins. For example, on the account reached from products with a
     * sheet open, the first press closes the sheet, the second goes back to products, and the
     * third goes to the table list.
     */
    fun voltar() {
        when {
            folha != null -> folha = null
            tela == Tela.FECHAR -> tela = Tela.MESA
            tela == Tela.MESA && contaVeioDosProdutos -> tela = Tela.ADICIONAR
            tela in setOf(Tela.MESA, Tela.ADICIONAR, Tela.CONCLUIDO) -> voltarMesas()
            tela == Tela.CONFIG && gateway != null -> tela = if (sessao != null) Tela.MESAS else Tela.LOGIN
        }
    }

    // ── Carrinho (envio aditivo por mesa) ────────────────────────────────────────

    fun carrinho(mesa: Int = mesaAtual): List<ItemCarrinho> = carrinhos[mesa].orEmpty()

    fun qtdCarrinho(mesa: Int = mesaAtual): Int = carrinho(mesa).sumOf { it.quantidade }

    /**
     * Rounded to cents through `centavos` after summing the line totals.
     */
    fun totalCarrinho(mesa: Int = mesaAtual): Double = centavos(carrinho(mesa).sumOf { it.total })

    /**
     * Counts every line of that product, both plain lines and lines with options.
     */
    fun qtdDoProduto(produtoId: Int): Int =
        carrinho().filter { it.produto.id == produtoId }.sumOf { it.quantidade }

    /**
     * Empty carts are removed, so the map only holds tables with unsent items. Dropping the
     * pending id makes the next `enviar` use a fresh id, because the contents changed.
     */
    private fun mudarCarrinho(novo: List<ItemCarrinho>) {
        val mesa = mesaAtual
        if (novo.isEmpty()) carrinhos.remove(mesa) else carrinhos[mesa] = novo
        lancamentoPendente.remove(mesa)
    }

    fun tocarProduto(p: Produto) {
        // Products that require a choice open the options sheet instead of being added.
        if (p.exigeEscolha) { folha = Folha.Complemento(p); return }
        val atual = carrinho()
        // Plain taps merge into an existing plain line, so two taps give one line with quantity 2.
        // A new line gets a random key, which `alterarItem` uses to find it.
        val i = atual.indexOfFirst { it.produto.id == p.id && it.simples }
        mudarCarrinho(
            if (i >= 0) atual.toMutableList().also { it[i] = it[i].copy(quantidade = it[i].quantidade + 1) }
            else atual + ItemCarrinho(UUID.randomUUID().toString(), p, 1, emptyList(), "")
        )
    }

    fun segurarProduto(p: Produto) { folha = Folha.Complemento(p) }

    /**
     * Lines with options are never merged. Each call appends its own line.
     */
    fun adicionarComEscolha(p: Produto, quantidade: Int, opcoes: List<Opcao>, observacao: String) {
        mudarCarrinho(
            carrinho() + ItemCarrinho(
                UUID.randomUUID().toString(), p, quantidade, opcoes, observacao.trim(),
            )
        )
        folha = null
    }

    /** Botão −: tira 1 do último item daquele produto. */
    fun diminuirProduto(produtoId: Int) {
        val atual = carrinho().toMutableList()
        // Takes the last line of the product, whether plain or with options. A line at quantity 1
        // is removed instead of dropping to 0.
        val i = atual.indexOfLast { it.produto.id == produtoId }
        if (i < 0) return
        if (atual[i].quantidade > 1) atual[i] = atual[i].copy(quantidade = atual[i].quantidade - 1)
        else atual.removeAt(i)
        mudarCarrinho(atual)
    }

    fun alterarItem(chave: String, delta: Int) {
        val atual = carrinho().toMutableList()
        // An unknown key changes nothing.
        val i = atual.indexOfFirst { it.chave == chave }.takeIf { it >= 0 } ?: return
        val q = atual[i].quantidade + delta
        // For example, quantity 2 with delta -3 gives -1, so the line is removed.
        if (q <= 0) atual.removeAt(i) else atual[i] = atual[i].copy(quantidade = q)
        mudarCarrinho(atual)
    }

    /** Envia só o que ainda não subiu e soma ao consumo da mesa. */
    fun enviar() {
        val g = gateway ?: return
        val s = sessao ?: return
        val mesa = mesaAtual
        val itens = carrinho(mesa)
        if (itens.isEmpty()) return
        // The same id is reused for every retry of an unchanged cart on this table.
        // `mudarCarrinho` removes it as soon as the cart changes.
        val id = lancamentoPendente.getOrPut(mesa) { UUID.randomUUID().toString() }
        executar { enviar(g, s, mesa, id, itens) }
    }

    // ── Itens lançados na mesa ────────────────────────────────────────────────────

    fun cancelarItem(item: ItemConta, senhaSupervisor: String) {
        val g = gateway ?: return
        val s = sessao ?: return
        // A blank supervisor password is rejected before any call.
        if (senhaSupervisor.isBlank()) { avisar("Informe a senha do supervisor.", erro = true); return }
        val mesa = mesaAtual
        executar {
            // The returned account is applied only if the user is still on the same table.
            // Otherwise it is discarded.
            g.cancelarItem(s, mesa, item.id, senhaSupervisor).let { if (mesaAtual == mesa) conta = it }
            folha = null
            avisar("Item cancelado · autorizado pelo supervisor")
            atualizarMesas(silencioso = true)
        }
    }

    // ── Pré-conta e fechamento ───────────────────────────────────────────────────

    fun preConta() {
        val g = gateway ?: return
        val s = sessao ?: return
        folha = null
        // With an account loaded, its items decide. Without one, the panel decides; if the panel
        // is also missing, `mesaLivre` is false and the pre-bill goes ahead.
        val semConsumo = conta?.itens?.isEmpty() ?: mesaLivre()
        if (semConsumo) { avisar("Mesa sem consumo.", erro = true); return }
        val mesa = mesaAtual
        executar { EnvioPreConta(g, s, mesa, this)() }
    }

    fun iniciarFechamento() {
        val g = gateway ?: return
        val s = sessao ?: return
        folha = null
        // Unsent cart items block closing the table.
        if (carrinho().isNotEmpty()) {
            avisar("Envie ou remova os itens a enviar antes de fechar.", erro = true); return
        }
        val mesa = mesaAtual
        executar { InicioFechamento(g, s, mesa, this)() }
    }

    /** Valores do fechamento, arredondados em centavos. */
    fun calculo(): Calculo {
        // Worked example: subtotal 100.00 with rate 0.10 and service on gives service 10.00 and
        // total 110.00. After 50.00 is paid, `falta` is 60.00 and `troco` is 0.
        val subtotal = conta?.subtotal ?: 0.0
        val taxa = sessao?.taxaServico ?: 0.0
        val servico = if (recebimento.cobrarServico) centavos(subtotal * taxa) else 0.0
        val total = centavos(subtotal + servico)
        val pago = centavos(recebimento.pagamentos.sumOf { it.valor })
        return Calculo(
            subtotal, servico, total, pago,
            falta = centavos((total - pago).coerceAtLeast(0.0)),
            troco = centavos((pago - total).coerceAtLeast(0.0)),
        )
    }

    fun alternarServico() { recebimento = recebimento.copy(cobrarServico = !recebimento.cobrarServico) }
    fun alternarImpressao() { recebimento = recebimento.copy(imprimir = !recebimento.imprimir) }

    /**
     * Keeps only digits, commas and dots, up to 10 characters. For example, "R$ 12,50" becomes
     * "12,50".
     */
    fun digitarValor(texto: String) {
        recebimento = recebimento.copy(
            valorDigitado = texto.filter { it.isDigit() || it == ',' || it == '.' }.take(10)
        )
    }

    fun adicionarPagamento(forma: FormaPagamento) {
        val calc = calculo()
        // Nothing is added once the bill is fully paid.
        if (calc.falta <= 0) return
        // Em branco ou zerado, paga o que falta.
        val digitado = lerValor(recebimento.valorDigitado) ?: calc.falta
        // A blank, unreadable or zero value pays exactly what is missing.
        var valor = if (digitado > 0) digitado else calc.falta
        // Sem troco, nunca passa do que falta.
        if (!forma.aceitaTroco) valor = valor.coerceAtMost(calc.falta)
        valor = centavos(valor)
        val maquininha = hardware.maquininha
        // Fora o dinheiro, com maquininha integrada a cobrança passa por ela antes de registrar.
        if (maquininha.integrada && forma.tipo != TipoPagamento.DINHEIRO) {
            // Running inside executar keeps ocupado set for the whole charge.
            executar { adicionarPagamento(maquininha, valor, forma) }
        } else registrarPagamento(forma, valor)
    }

    /**
     * Clearing the typed value makes the next payment default to the remaining amount.
     */
    internal fun registrarPagamento(forma: FormaPagamento, valor: Double) {
        recebimento = recebimento.copy(
            pagamentos = recebimento.pagamentos + Pagamento(forma, valor),
            valorDigitado = "",
        )
    }

    /**
     * An out-of-range index changes nothing, but `recebimento` is still reassigned.
     */
    fun removerPagamento(indice: Int) {
        val atual = recebimento.pagamentos.toMutableList()
        if (indice in atual.indices) atual.removeAt(indice)
        recebimento = recebimento.copy(pagamentos = atual)
    }

    fun finalizar() {
        val g = gateway ?: return
        val s = sessao ?: return
        val calc = calculo()
        // Returns silently while anything is still owed.
        if (calc.falta > 0) return
        // Only a register known to be closed blocks finalization. With no panel loaded, it goes
        // ahead.
        if (painel?.caixaAberto == false) {
            avisar("Nenhum caixa aberto no PDV.", erro = true); return
        }
        // The draft and totals are captured now, so finalization uses exactly what was on screen
        // at the tap.
        val rec = recebimento
        val mesa = mesaAtual
        executar { Finalizacao(g, s, mesa, rec, calc, this)() }
    }

    /** "12,50" e "12.50" valem os dois; com vírgula, os pontos são separadores de milhar. */
    private fun lerValor(texto: String): Double? {
        val t = texto.trim()
        if (t.isEmpty()) return null
        return (if (',' in t) t.replace(".", "").replace(',', '.') else t).toDoubleOrNull()
    }
}
