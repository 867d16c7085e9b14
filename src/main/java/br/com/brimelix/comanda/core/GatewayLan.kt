/*
 * Implements PdvGateway by sending JSON requests to the waiter API paths and turning the JSON
 * replies into Vendedor, Sessao, Cardapio, PainelMesas, Conta and Fechamento objects. Every
 * endpoint method goes through chamar, which runs the request inside Rede.comRetentativa using the
 * current credencial. When that helper's callback delivers a new credential, the class stores it
 * and reports it through aoMudarEndereco, so later calls use it. The Sessao built by entrar
 * supplies the token that the menu, table and closing calls send. Missing arrays are read as empty
 * and most missing fields fall back to defaults, while fields read with get* throw when absent.
 */
package br.com.brimelix.comanda.core

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Gateway que fala com o servidor do PDV na rede local. */
class GatewayLan(
    credencial: Credencial,
    private val aoMudarEndereco: (Credencial) -> Unit,
) : PdvGateway {

    override val demonstracao = false

    /**
     * Volatile so that a credential replaced during one call's retry is visible to calls on other
     * threads; the private setter leaves chamar as the only place that changes it.
     */
    @Volatile
    var credencial: Credencial = credencial
        private set

    /**
     * The URL and the request both use cred, the credential handed to the block, not the field, so
     * each attempt uses whatever credential the retry helper passes in. The token is sent only
     * when sessao is non-null, which is not the case for vendedores and entrar.
     */
    private suspend fun chamar(
        method: String,
        path: String,
        body: JSONObject?,
        sessao: Sessao?,
    ): JSONObject = Rede.comRetentativa(credencial, { nova ->
        credencial = nova
        aoMudarEndereco(nova)
    }) { cred ->
        Rede.requisitar(method, Rede.base(cred) + path, body, cred, sessao?.token)
    }

    override suspend fun vendedores(): List<Vendedor> {
        val resp = chamar("GET", "/api/v1/waiter/sellers", null, null)
        val arr = resp.optJSONArray("sellers") ?: JSONArray()
        // Entries with a blank id or name are dropped. For example, {"id":"7","name":""} does not
        // appear in the result.
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Vendedor(o.optString("id"), o.optString("name"))
        }.filter { it.id.isNotBlank() && it.nome.isNotBlank() }
    }

    override suspend fun entrar(vendedor: String, senha: String, vendedorId: String): Sessao {
        val body = JSONObject()
            .put("seller", vendedor.trim())
            .put("password", senha)
        // sellerId is added only when known, so a login by name alone omits the key entirely.
        if (vendedorId.isNotBlank()) body.put("sellerId", vendedorId)
        val resp = chamar("POST", "/api/v1/waiter/login", body, null)
        val pagamentos = resp.optJSONArray("paymentMethods") ?: JSONArray()
        // getString("session") throws when the reply has no token, so the login fails instead of
        // returning a session without one. Seller and store names fall back to the typed name and
        // to the credential's store name. A service rate that parses as NaN becomes 0.0.
        return Sessao(
            token = resp.getString("session"),
            vendedorId = resp.optString("sellerId"),
            vendedorNome = resp.optString("sellerName").ifBlank { vendedor.trim() },
            nomeLoja = resp.optString("storeName").ifBlank { credencial.nomeLoja },
            caixa = resp.optString("register"),
            taxaServico = resp.optDouble("serviceRate", 0.0).takeIf { !it.isNaN() } ?: 0.0,
            documentoFiscal = resp.optString("fiscalDocument").ifBlank { "Documento do PDV" },
            formas = (0 until pagamentos.length()).map { i ->
                val o = pagamentos.getJSONObject(i)
                FormaPagamento(o.optString("id"), o.optString("name"), tipo(o.optString("kind")))
            },
        )
    }

    override suspend fun sair(sessao: Sessao) {
        // Sends an empty JSON object as the body together with the session token. Any reply is
        // ignored.
        chamar("POST", "/api/v1/waiter/logout", JSONObject(), sessao)
    }

    /**
     * Returns null when the server flags the menu as unchanged since versaoAtual. The version is
     * URL-encoded so characters such as & or spaces cannot break the query string.
     */
    override suspend fun cardapio(sessao: Sessao, versaoAtual: String): Cardapio? {
        val path = "/api/v1/waiter/catalog?since=" +
            URLEncoder.encode(versaoAtual, "UTF-8")
        val resp = chamar("GET", path, null, sessao)
        if (resp.optBoolean("unchanged")) return null
        val categorias = resp.optJSONArray("categories") ?: JSONArray()
        val produtos = resp.optJSONArray("products") ?: JSONArray()
        return Cardapio(
            versao = resp.optString("version"),
            categorias = (0 until categorias.length()).map { i ->
                val o = categorias.getJSONObject(i)
                Categoria(o.optString("id"), o.optString("name"))
            },
            produtos = (0 until produtos.length()).map { i ->
                val o = produtos.getJSONObject(i)
                val grupos = o.optJSONArray("groups") ?: JSONArray()
                // The id is required and read with getInt. A blank code falls back to the id as
                // text, so id 12 with no code gives codigo "12".
                Produto(
                    id = o.getInt("id"),
                    codigo = o.optString("code").ifBlank { o.getInt("id").toString() },
                    nome = o.optString("name"),
                    preco = o.optDouble("price", 0.0),
                    categoriaId = o.optString("categoryId"),
                    maisPedido = o.optBoolean("featured"),
                    grupos = (0 until grupos.length()).map { j ->
                        val g = grupos.getJSONObject(j)
                        val opcoes = g.optJSONArray("options") ?: JSONArray()
                        Grupo(
                            id = g.optString("id"),
                            nome = g.optString("name"),
                            minimo = g.optInt("min"),
                            maximo = g.optInt("max", 1).coerceAtLeast(1),
                            opcoes = (0 until opcoes.length()).map { k ->
                                val op = opcoes.getJSONObject(k)
                                Opcao(op.optString("id"), op.optString("name"),
                                    op.optDouble("price", 0.0))
                            },
                        )
                    },
                )
            },
        )
    }

    override suspend fun mesas(sessao: Sessao): PainelMesas {
        val resp = chamar("GET", "/api/v1/waiter/tables", null, sessao)
        val mesas = resp.optJSONArray("tables") ?: JSONArray()
        return PainelMesas(
            mesas = (0 until mesas.length()).map { i ->
                val o = mesas.getJSONObject(i)
                Mesa(
                    numero = o.getInt("number"),
                    situacao = situacao(o.optString("status")),
                    total = o.optDouble("total", 0.0),
                    minutos = o.optInt("minutes"),
                )
            },
            caixaAberto = resp.optBoolean("cashOpen"),
        )
    }

    override suspend fun conta(sessao: Sessao, mesa: Int): Conta {
        // conta, lancar and cancelarItem all parse their reply with lerConta, because each of
        // these endpoints returns the table's current bill.
        val resp = chamar("GET", "/api/v1/waiter/tables/$mesa", null, sessao)
        return lerConta(resp, mesa)
    }

    override suspend fun lancar(
        sessao: Sessao,
        mesa: Int,
        lancamentoId: String,
        itens: List<ItemLancamento>,
    ): Conta {
        // Each item becomes one JSON object holding the product id, quantity, its option list as
        // an array, and notes.
        val arr = JSONArray()
        itens.forEach { item ->
            arr.put(
                JSONObject()
                    .put("productId", item.produtoId)
                    .put("quantity", item.quantidade)
                    .put("options", JSONArray(item.opcoes))
                    .put("notes", item.observacao)
            )
        }
        // lancamentoId is sent as launchId alongside the items.
        val body = JSONObject().put("launchId", lancamentoId).put("items", arr)
        val resp = chamar("POST", "/api/v1/waiter/tables/$mesa/items", body, sessao)
        return lerConta(resp, mesa)
    }

    override suspend fun cancelarItem(
        sessao: Sessao,
        mesa: Int,
        itemId: String,
        senhaSupervisor: String,
    ): Conta {
        val body = JSONObject()
            .put("itemId", itemId)
            .put("supervisorPassword", senhaSupervisor)
        // The supervisor password travels in the request body along with the id of the item to
        // cancel.
        val resp = chamar("POST", "/api/v1/waiter/tables/$mesa/items/cancel", body, sessao)
        return lerConta(resp, mesa)
    }

    override suspend fun preConta(sessao: Sessao, mesa: Int) {
        // The reply is discarded, so only a failed call is visible to the caller.
        chamar("POST", "/api/v1/waiter/tables/$mesa/prebill", JSONObject(), sessao)
    }

    override suspend fun fechar(
        sessao: Sessao,
        mesa: Int,
        fechamentoId: String,
        cobrarServico: Boolean,
        totalEsperado: Double,
        pagamentos: List<Pagamento>,
        imprimir: Boolean,
    ): Fechamento {
        val arr = JSONArray()
        pagamentos.forEach {
            // Each payment is sent as its form's id plus the amount. expectedTotal lets the server
            // compare the caller's total with its own.
            arr.put(JSONObject().put("methodId", it.forma.id).put("amount", it.valor))
        }
        val body = JSONObject()
            .put("closeId", fechamentoId)
            .put("serviceCharge", cobrarServico)
            .put("expectedTotal", totalEsperado)
            .put("print", imprimir)
            .put("payments", arr)
        val resp = chamar("POST", "/api/v1/waiter/tables/$mesa/close", body, sessao)
        return Fechamento(
            documento = resp.optString("document"),
            numero = resp.optString("number"),
            situacao = resp.optString("status"),
            troco = resp.optDouble("change", 0.0),
            impresso = resp.optBoolean("printed"),
            mensagem = resp.optString("message"),
        )
    }

    /**
     * The table number comes from the reply and falls back to the requested mesa. An item's
     * quantity defaults to 1.0, and each complement is read as a string.
     */
    private fun lerConta(resp: JSONObject, mesa: Int): Conta {
        val itens = resp.optJSONArray("items") ?: JSONArray()
        return Conta(
            mesa = resp.optInt("table", mesa),
            situacao = situacao(resp.optString("status")),
            minutos = resp.optInt("minutes"),
            subtotal = resp.optDouble("subtotal", 0.0),
            itens = (0 until itens.length()).map { i ->
                val o = itens.getJSONObject(i)
                val opcoes = o.optJSONArray("options") ?: JSONArray()
                ItemConta(
                    id = o.optString("id"),
                    produtoId = o.optInt("productId"),
                    nome = o.optString("name"),
                    quantidade = o.optDouble("quantity", 1.0),
                    total = o.optDouble("total", 0.0),
                    complementos = (0 until opcoes.length()).map { k -> opcoes.optString(k) },
                    observacao = o.optString("notes"),
                    vendedor = o.optString("seller"),
                )
            },
        )
    }

    /**
     * Any status other than "busy" or "bill" maps to LIVRE, including a missing one, which
     * optString returns as "".
     */
    private fun situacao(s: String) = when (s) {
        "busy" -> SituacaoMesa.OCUPADA
        "bill" -> SituacaoMesa.CONTA
        else -> SituacaoMesa.LIVRE
    }

    /**
     * Unrecognized or missing kinds map to OUTRO, so a new payment type on the server still yields
     * a usable FormaPagamento.
     */
    private fun tipo(s: String) = when (s) {
        "cash" -> TipoPagamento.DINHEIRO
        "debit" -> TipoPagamento.DEBITO
        "credit" -> TipoPagamento.CREDITO
        "pix" -> TipoPagamento.PIX
        else -> TipoPagamento.OUTRO
    }
}
