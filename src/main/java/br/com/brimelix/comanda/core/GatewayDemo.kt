/*
 * Simulates the point-of-sale backend entirely in memory: 24 tables, a fixed menu and a few tables
 * already occupied at startup. Every operation that reads or changes tables waits an artificial
 * delay and holds one Mutex, so calls are applied one at a time. Writes return a fresh Conta built
 * by contaDe. Posting items and closing are replay-tolerant, keyed by caller-supplied ids. Closing
 * recomputes the total, checks it against the device's figure and the payments, issues a
 * sequential receipt number and frees the table.
 */
package br.com.brimelix.comanda.core

import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Demonstração sem PDV no ar: loja "Restaurante Demonstração", 24 mesas, cardápio
 * pronto, com idempotência, senha de supervisor e conferência do total como no PDV.
 * Dados fictícios. Sem rede.
 */
class GatewayDemo : PdvGateway {

    override val demonstracao = true

    // Uma operação por vez sobre as mesas.
    private val trava = Mutex()

    /**
     * Fixed key set 1..24. Any other table number is rejected with "Mesa não encontrada." by the
     * public methods, or makes getValue throw inside semear.
     */
    private val mesas: Map<Int, MesaDemo> = (1..24).associateWith { MesaDemo() }
    /**
     * Holds ids of posts that succeeded, for the life of this object. An id is only added after
     * the items are appended, so a failed attempt can be retried with the same id.
     */
    private val lancamentos = mutableSetOf<String>()           // idempotência
    /**
     * Maps each closing id to the receipt it produced, so a repeated close returns that same
     * receipt.
     */
    private val fechamentos = mutableMapOf<String, Fechamento>()
    /**
     * Next receipt number, formatted 1234 → "001.234" and advanced only after a close passes every
     * check.
     */
    private var numeroNota = 1234
    private val cardapio = criarCardapio()
    private val formas = listOf(
        FormaPagamento("1", "Dinheiro", TipoPagamento.DINHEIRO),
        FormaPagamento("2", "Débito", TipoPagamento.DEBITO),
        FormaPagamento("3", "Crédito", TipoPagamento.CREDITO),
        FormaPagamento("4", "Pix", TipoPagamento.PIX),
    )

    /**
     * Must stay below the property initializers, because semear reads mesas and cardapio, which
     * are only set once their initializers have run.
     */
    init {
        // Mesas já ocupadas desde o início; a 8 e a 21 já pediram a conta.
        semear(3, 42, "Carlos", 107 to 2, 301 to 1)
        semear(5, 18, "Ana", 104 to 2, 204 to 2)
        // Table 8 subtotal: 3 × 16.90 + 64.90 + 2 × 24.90 = 165.40.
        semear(8, 75, "Carlos", 108 to 3, 202 to 1, 502 to 2)
        // Set after seeding so situacao reports CONTA rather than OCUPADA.
        mesas.getValue(8).pediuConta = true
        semear(12, 9, "Carlos", 101 to 1, 107 to 1)
        semear(15, 33, "Ana", 103 to 2, 302 to 1)
        semear(21, 96, "Carlos", 302 to 1, 108 to 4, 303 to 1)
        mesas.getValue(21).pediuConta = true
    }

    /** Ocupa a mesa com itens do cardápio (id do produto to quantidade), aberta há [minutosAtras] minutos. */
    private fun semear(mesa: Int, minutosAtras: Int, vendedor: String, vararg itens: Pair<Int, Int>) {
        val m = mesas.getValue(mesa)
        // Backdates the opening so minutos shows about 42 for table 3.
        m.abertaEm = System.currentTimeMillis() - minutosAtras * 60_000L
        itens.forEach { (id, q) ->
            m.itens += ItemDemo(UUID.randomUUID().toString(), cardapio.produtos.first { it.id == id }, q, emptyList(), "", vendedor)
        }
    }

    override suspend fun vendedores(): List<Vendedor> {
        delay(150)
        return listOf(Vendedor("2", "Ana"), Vendedor("1", "Carlos"))
    }

    /**
     * Any non-blank password is accepted and vendedorId is ignored. The name is trimmed and
     * capitalized, so " ana" becomes "Ana". The session carries the 0.10 service rate that fechar
     * applies.
     */
    override suspend fun entrar(vendedor: String, senha: String, vendedorId: String): Sessao {
        delay(250)
        if (vendedor.isBlank() || senha.isBlank()) {
            throw ErroPdv("Informe vendedor e senha.")
        }
        // Qualquer senha entra: é um caixa demonstrativo.
        val nome = vendedor.trim().replaceFirstChar { it.uppercase() }
        return Sessao(
            UUID.randomUUID().toString(),
            "1",
            nome,
            "Restaurante Demonstração",
            "Caixa 01",
            0.10,
            "NFC-e",
            formas,
        )
    }

    override suspend fun sair(sessao: Sessao) = Unit

    /**
     * Returns null when the caller already holds version "demo-1", otherwise the whole menu. There
     * is no delay and no lock.
     */
    override suspend fun cardapio(sessao: Sessao, versaoAtual: String): Cardapio? =
        if (versaoAtual == cardapio.versao) null else cardapio

    override suspend fun mesas(sessao: Sessao): PainelMesas = trava.withLock {
        delay(150)
        PainelMesas(
            mesas.map { (n, m) -> Mesa(n, m.situacao(), m.total(), m.minutos()) },
            true,
        )
    }

    override suspend fun conta(sessao: Sessao, mesa: Int): Conta = trava.withLock {
        delay(150)
        contaDe(mesa)
    }

    /**
     * Checks run in this order: table exists, then replay, then empty list. A replayed id
     * therefore returns the current bill even when it arrives with an empty list.
     */
    override suspend fun lancar(sessao: Sessao, mesa: Int, lancamentoId: String, itens: List<ItemLancamento>): Conta = trava.withLock {
        delay(300)
        val m = mesas[mesa] ?: throw ErroPdv("Mesa não encontrada.")
        if (lancamentoId in lancamentos) return@withLock contaDe(mesa) // já registrado: não duplica
        if (itens.isEmpty()) throw ErroPdv("Nenhum item para enviar.")
        // Every product is resolved before the table is touched, so an unknown product throws and
        // leaves the table unchanged. Option ids that match none of the product's group options
        // are dropped without error.
        val novos = itens.map { item ->
            val produto = cardapio.produtos.find { it.id == item.produtoId }
                ?: throw ErroPdv("Produto ${item.produtoId} não existe mais no PDV.")
            ItemDemo(
                id = UUID.randomUUID().toString(),
                produto = produto,
                quantidade = item.quantidade,
                opcoes = produto.grupos.flatMap { it.opcoes }.filter { it.id in item.opcoes },
                obs = item.observacao,
                vendedor = sessao.vendedorNome,
            )
        }
        // Only the first post on a free table starts its clock. Later posts keep the original
        // time, and pediuConta is left as it was.
        if (m.itens.isEmpty()) m.abertaEm = System.currentTimeMillis()
        m.itens += novos
        lancamentos += lancamentoId
        contaDe(mesa)
    }

    override suspend fun cancelarItem(sessao: Sessao, mesa: Int, itemId: String, senhaSupervisor: String): Conta = trava.withLock {
        delay(250)
        // A demo aceita qualquer senha de supervisor que não esteja em branco.
        if (senhaSupervisor.isBlank()) throw ErroPdv("Informe a senha do supervisor.")
        val m = mesas[mesa] ?: throw ErroPdv("Mesa não encontrada.")
        // removeAll returns false when no item has that id, which turns into an error instead of a
        // silent no-op.
        if (!m.itens.removeAll { it.id == itemId }) throw ErroPdv("Item não encontrado na mesa.")
        // Removing the last item resets the table to free, clearing pediuConta and the timer.
        if (m.itens.isEmpty()) m.limpar()
        contaDe(mesa)
    }

    override suspend fun preConta(sessao: Sessao, mesa: Int) = trava.withLock {
        delay(200)
        val m = mesas[mesa] ?: throw ErroPdv("Mesa não encontrada.")
        if (m.itens.isEmpty()) throw ErroPdv("Mesa sem consumo.")
        m.pediuConta = true
    }

    override suspend fun fechar(
        sessao: Sessao, mesa: Int, fechamentoId: String, cobrarServico: Boolean,
        totalEsperado: Double, pagamentos: List<Pagamento>, imprimir: Boolean,
    ): Fechamento = trava.withLock {
        delay(600)
        // The replay check comes before the table lookup, so a repeated fechamentoId returns the
        // earlier receipt even though the table is now free.
        fechamentos[fechamentoId]?.let { return@withLock it } // idempotente
        val m = mesas[mesa] ?: throw ErroPdv("Mesa não encontrada.")
        if (m.itens.isEmpty()) throw ErroPdv("Mesa sem consumo.")
        // O total é recalculado aqui e conferido com o que o aparelho esperava.
        val subtotal = m.total()
        // Service is computed on the subtotal and added. For table 8 that is 165.40 plus 10%
        // (16.54), giving 181.94.
        val total = centavos(subtotal + if (cobrarServico) centavos(subtotal * sessao.taxaServico) else 0.0)
        // The 0.009 tolerance allows for floating-point noise below one cent. Any real difference
        // means items changed after the device computed its total.
        if (abs(total - totalEsperado) > 0.009) {
            throw ErroPdv("A conta mudou enquanto você recebia. Confira e feche de novo.")
        }
        // Payments must cover the total. Forms whose aceitaTroco is false may not together exceed
        // it. For a total of 181.94 paid with 100.00 in such a form plus 100.00 in a form that
        // accepts change, both checks pass and the change is 18.06.
        val recebido = centavos(pagamentos.sumOf { it.valor })
        if (recebido + 0.009 < total) throw ErroPdv("Pagamento menor que o total.")
        if (pagamentos.filter { !it.forma.aceitaTroco }.sumOf { it.valor } > total + 0.009) {
            throw ErroPdv("Só dinheiro pode passar do total.")
        }

        val fechamento = Fechamento(
            sessao.documentoFiscal,
            "%03d.%03d".format(numeroNota / 1000, numeroNota % 1000),
            "Autorizada (demonstração)",
            centavos((recebido - total).coerceAtLeast(0.0)),
            imprimir,
            "",
        )
        // State changes happen only here, after validation, so a rejected close leaves the number,
        // the receipt map and the table untouched.
        numeroNota++
        fechamentos[fechamentoId] = fechamento
        m.limpar()
        fechamento
    }

    // ─── modelo ──────────────────────────────────────────────────────────

    private fun MesaDemo.situacao() = when {
        itens.isEmpty() -> SituacaoMesa.LIVRE
        pediuConta -> SituacaoMesa.CONTA
        else -> SituacaoMesa.OCUPADA
    }

    /**
     * Table 3: 2 × 12.90 + 29.90 = 55.70.
     */
    private fun MesaDemo.total() = centavos(itens.sumOf { it.unitario * it.quantidade })

    /**
     * A free table reads 0. An opened table reads at least 1, even in its first minute.
     */
    private fun MesaDemo.minutos(): Int =
        if (abertaEm == 0L) 0 else ((System.currentTimeMillis() - abertaEm) / 60_000).toInt().coerceAtLeast(1)

    /**
     * Each line's price is unitario × quantidade passed through centavos, while the footer total
     * comes from the table's own sum.
     */
    private fun contaDe(mesa: Int): Conta {
        val m = mesas[mesa] ?: throw ErroPdv("Mesa não encontrada.")
        return Conta(
            mesa,
            m.situacao(),
            m.minutos(),
            m.itens.map {
                ItemConta(it.id, it.produto.id, it.produto.nome, it.quantidade.toDouble(),
                    centavos(it.unitario * it.quantidade), it.opcoes.map { o -> o.nome }, it.obs, it.vendedor)
            },
            m.total(),
        )
    }

    /**
     * abertaEm 0 means the table has not been opened. limpar returns all three fields to that
     * state.
     */
    private class MesaDemo {
        var abertaEm = 0L
        var pediuConta = false
        val itens = mutableListOf<ItemDemo>()
        fun limpar() { abertaEm = 0L; pediuConta = false; itens.clear() }
    }

    private class ItemDemo(
        val id: String,
        val produto: Produto,
        val quantidade: Int,
        val opcoes: List<Opcao>,
        val obs: String,
        val vendedor: String,
    ) {
        /**
         * Recomputed on every access from the product price plus the chosen option prices. For
         * example, X-Burger with Bacon and Ovo is 28.90 + 4.00 + 3.00 = 35.90.
         */
        val unitario: Double get() = produto.preco + opcoes.sumOf { it.preco }
    }

    // ─── cardápio fixo ───────────────────────────────────────────────────

    private fun criarCardapio(): Cardapio {
        val ponto = Grupo("g1", "Ponto da carne", 1, 1, listOf(
            Opcao("o1", "Mal passado", 0.0), Opcao("o2", "Ao ponto", 0.0), Opcao("o3", "Bem passado", 0.0)))
        val destilado = Grupo("g2", "Destilado", 1, 1, listOf(
            Opcao("o4", "Cachaça", 0.0), Opcao("o5", "Vodka", 4.0), Opcao("o6", "Saquê", 6.0)))
        val adicionais = Grupo("g3", "Adicionais", 0, 3, listOf(
            Opcao("o7", "Bacon", 4.0), Opcao("o8", "Ovo", 3.0), Opcao("o9", "Cheddar", 4.0)))
        val preparo = Grupo("g4", "Preparo", 0, 2, listOf(
            Opcao("o10", "Sem gelo", 0.0), Opcao("o11", "Sem açúcar", 0.0)))
        // This version string is what cardapio() compares against to decide whether to send the
        // menu.
        return Cardapio("demo-1", listOf(
            Categoria("beb", "Bebidas"), Categoria("pra", "Pratos"), Categoria("por", "Porções"),
            Categoria("lan", "Lanches"), Categoria("sob", "Sobremesas")), listOf(
            novoProduto(101, "Coca-Cola lata", 7.00, "beb", top = true),
            novoProduto(102, "Coca-Cola Zero lata", 7.00, "beb"),
            novoProduto(103, "Guaraná lata", 6.50, "beb"),
            novoProduto(104, "Água sem gás", 4.50, "beb", top = true),
            novoProduto(105, "Água com gás", 5.00, "beb"),
            novoProduto(106, "Suco de laranja", 10.00, "beb", false, preparo),
            novoProduto(107, "Chopp 300 ml", 12.90, "beb", top = true),
            novoProduto(108, "Cerveja 600 ml", 16.90, "beb", top = true),
            novoProduto(109, "Caipirinha", 22.00, "beb", false, destilado),
            novoProduto(201, "Picanha na chapa", 89.90, "pra", true, ponto),
            novoProduto(202, "Filé à parmegiana", 64.90, "pra", top = true),
            novoProduto(203, "Frango grelhado", 42.90, "pra"),
            novoProduto(204, "Prato executivo", 34.90, "pra", top = true),
            novoProduto(205, "Salmão grelhado", 72.00, "pra"),
            novoProduto(301, "Batata frita", 29.90, "por", top = true),
            novoProduto(302, "Calabresa acebolada", 34.90, "por"),
            novoProduto(303, "Isca de peixe", 44.90, "por"),
            novoProduto(304, "Mandioca frita", 26.90, "por"),
            novoProduto(401, "X-Burger", 28.90, "lan", false, adicionais),
            novoProduto(402, "X-Salada", 31.90, "lan", false, adicionais),
            novoProduto(403, "X-Tudo", 38.90, "lan", true, adicionais),
            novoProduto(501, "Pudim", 14.90, "sob"),
            novoProduto(502, "Petit gâteau", 24.90, "sob", top = true),
            novoProduto(503, "Sorvete 2 bolas", 15.90, "sob"),
        ))
    }

    /**
     * The id is stored both as a number and as its string. Because grupos follows the defaulted
     * top, callers that pass groups must give top positionally.
     */
    private fun novoProduto(
        id: Int, nome: String, preco: Double, cat: String,
        top: Boolean = false, vararg grupos: Grupo,
    ) = Produto(id, id.toString(), nome, preco, cat, top, grupos.toList())
}
