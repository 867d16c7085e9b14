package br.com.brimelix.comanda.core

import org.json.JSONException

/**
 * Porta do app com o PDV da loja. As operações sobre mesas e contas são feitas
 * em nome de uma sessão identificada, obtida em [entrar].
 */
interface PdvGateway {
    /** true quando o PDV estiver em modo de demonstração. */
    val demonstracao: Boolean

    /** Vendedores disponíveis no PDV. */
    @Throws(JSONException::class)
    suspend fun vendedores(): List<Vendedor>

    /** Entra com senha + vendedor selecionado. Devolve a sessão. Lança ErroPdv se recusado. */
    @Throws(ErroPdv::class)
    suspend fun entrar(vendedor: String, senha: String, vendedorId: String = ""): Sessao

    /** Sai da sessão no PDV. */
    suspend fun sair(sessao: Sessao)

    suspend fun mesas(sessao: Sessao): PainelMesas

    suspend fun conta(sessao: Sessao, mesa: Int): Conta

    /**
     * Posts itens to mesa and returns the resulting Conta; lancamentoId identifies the submission.
     */
    suspend fun lancar(sessao: Sessao, mesa: Int, lancamentoId: String, itens: List<ItemLancamento>): Conta

    suspend fun cardapio(sessao: Sessao, versaoAtual: String): Cardapio?

    suspend fun preConta(sessao: Sessao, mesa: Int)

    /**
     * Closes mesa; totalEsperado is the caller's total, and pagamentos splits it by payment form.
     */
    suspend fun fechar(
        sessao: Sessao,
        mesa: Int,
        fechamentoId: String,
        cobrarServico: Boolean,
        totalEsperado: Double,
        pagamentos: List<Pagamento>,
        imprimir: Boolean
    ): Fechamento

    /**
     * Needs a supervisor password besides the session; returns the account after cancelling.
     */
    suspend fun cancelarItem(sessao: Sessao, mesa: Int, itemId: String, senhaSupervisor: String): Conta
}
