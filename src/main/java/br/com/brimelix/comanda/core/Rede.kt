package br.com.brimelix.comanda.core

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Cliente da rede local. Duas responsabilidades: PAREAR o aparelho contra o PDV (POST
 * /api/v1/pair) e CONSULTAR a API depois, com o token guardado.
 */
object Rede {

    const val PORTA_PADRAO = 8787
    private const val TEMPO_CONEXAO = 4_000
    private const val TEMPO_LEITURA = 15_000

    // Pergunta e resposta da descoberta por UDP. Tudo aqui passa por Dispatchers.IO.
    private const val PERGUNTA = ""
    private const val RESPOSTA = ""

    /** Procura o PDV na rede local. Vazio = nenhum respondeu a tempo. Falhas de E/S não são
     *  lançadas: devolve o que já tiver sido achado. */
    suspend fun procurar(
        lojaId: String = "*",
        porta: Int = PORTA_PADRAO,
        esperaMs: Int = 1500,
    ): List<PdvEncontrado> = withContext(Dispatchers.IO) {
        val achados = LinkedHashMap<String, PdvEncontrado>()
        try {
            DatagramSocket().use { socket ->
                socket.broadcast = true
                socket.soTimeout = 300
                val pacote = "$PERGUNTA$lojaId".toByteArray(Charsets.UTF_8)
                val buffer = ByteArray(512)

                // 1ª rodada: endereços de broadcast das interfaces. A pergunta vai para a porta
                // seguinte à porta HTTP.
                for (destino in enderecosBroadcast()) {
                    runCatching {
                        socket.send(DatagramPacket(pacote, pacote.size, destino, porta + 1))
                    }
                }
                ouvir(buffer, socket, achados, esperaMs)

                // 2ª rodada, se a 1ª veio vazia: manda a pergunta para cada endereço da sub-rede,
                // um por um (unicast, não broadcast).
                if (achados.isEmpty()) {
                    for (destino in enderecosDaRede()) {
                        runCatching {
                            socket.send(DatagramPacket(pacote, pacote.size, destino, porta + 1))
                        }
                    }
                    ouvir(buffer, socket, achados, 2_000)
                }
            }
        } catch (_: IOException) {
            // Sem rede / porta ocupada. Devolve o que tiver.
        }
        achados.values.toList()
    }

    /**
     * Os endereços IPv4 das sub-redes locais do aparelho, exceto o próprio. O tamanho do bloco
     * vem do prefixo de cada interface quando está entre /22 e /30; fora disso, assume /24.
     * Só entram interfaces ativas, fora do loopback, com IP privado de LAN (ver [ipLocal]).
     */
    internal fun enderecosDaRede(): List<InetAddress> {
        val lista = mutableSetOf<InetAddress>()
        try {
            // getNetworkInterfaces() pode devolver null; nesse caso não há o que varrer.
            val redes = NetworkInterface.getNetworkInterfaces()?.let(Collections::list).orEmpty()
            redes.filter { it.isUp && !it.isLoopback }
                .flatMap { it.interfaceAddresses }
                .filter { it.address is Inet4Address && ipLocal(it.address.hostAddress ?: "") }
                .forEach { endereco ->
                    val bytes = endereco.address.address                // 4 octetos, MSB primeiro
                    val meu = ((bytes[0].toInt() and 0xFF) shl 24) or
                        ((bytes[1].toInt() and 0xFF) shl 16) or
                        ((bytes[2].toInt() and 0xFF) shl 8) or
                        (bytes[3].toInt() and 0xFF)
                    // Prefixo fora de 22..30 cai no /24.
                    val prefixo = endereco.networkPrefixLength.toInt().let { if (it in 22..30) it else 24 }
                    val mascara = -1 shl (32 - prefixo)
                    val base = meu and mascara                   // endereço de rede
                    val tamanho = 1 shl (32 - prefixo)
                    val ultimo = base + tamanho - 1              // endereço de broadcast
                    for (host in (base + 1) until ultimo) {
                        if (host == meu) continue                // o próprio celular
                        val octetos = byteArrayOf(
                            (host ushr 24).toByte(),
                            (host ushr 16).toByte(),
                            (host ushr 8).toByte(),
                            host.toByte(),
                        )
                        lista.add(InetAddress.getByAddress(octetos))
                    }
                }
        } catch (_: Throwable) {
            // NetworkInterface pode lançar com interface instável — devolve o que tiver.
        }
        return lista.toList()
    }

    /**
     * Critério de IP "local": só as faixas privadas de LAN
     * (10.0.0.0/8, 172.16.0.0/12 e 192.168.0.0/16).
     */
    fun ipLocal(ip: String): Boolean {
        val o = ip.trim().split('.').mapNotNull { it.toIntOrNull() }
        if (o.size != 4 || o.any { it !in 0..255 }) return false
        return when {
            o[0] == 10 -> true                                  // 10.0.0.0/8
            o[0] == 192 && o[1] == 168 -> true                  // 192.168.0.0/16
            o[0] == 172 && o[1] in 16..31 -> true               // 172.16.0.0/12
            else -> false
        }
    }

    /** Um destino fixo mais os endereços de broadcast IPv4 das interfaces ativas do celular,
     *  sem repetir. Complementa `enderecosDaRede`, usado quando a 1ª rodada vem vazia. */
    internal fun enderecosBroadcast(): List<InetAddress> {
        val lista = mutableListOf(InetAddress.getByName(""))
        runCatching {
            val redes = NetworkInterface.getNetworkInterfaces()?.let(Collections::list).orEmpty()
            redes.filter { it.isUp && !it.isLoopback }
                .flatMap { it.interfaceAddresses }
                .filter { it.address is Inet4Address }
                .mapNotNull { it.broadcast }
                .forEach { if (it !in lista) lista.add(it) }
        }
        return lista
    }

    private fun ouvir(buffer: ByteArray, socket: DatagramSocket, achados: MutableMap<String, PdvEncontrado>, ms: Int) {
        val fim = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < fim) {
            val pacote = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(pacote)
            } catch (_: SocketTimeoutException) {
                continue
            }
            val partes = String(pacote.data, 0, pacote.length, Charsets.UTF_8).split(' ', limit = 4)
            val ip = pacote.address?.hostAddress ?: continue
            if (partes.size >= 3 && partes[0] == RESPOSTA && ipLocal(ip)) {
                val porta = partes[2].toIntOrNull() ?: continue
                achados[ip] = PdvEncontrado(ip, porta, partes[1], partes.getOrElse(3) { "" })
            }
        }
    }

    // ── Pareamento ──

    suspend fun parear(ip: String, porta: Int, codigo: String, nomeAparelho: String): Credencial {
        if (!ipLocal(ip)) {
            throw ErroPdv("Informe o IP do computador do PDV na rede da loja.")
        }
        val corpo = JSONObject()
            .put("code", codigo)
            .put("deviceName", nomeAparelho)
            .put("deviceKind", "comanda")
        val resposta = requisitar("POST", "http://$ip:$porta/api/v1/pair", corpo, c = null, sessao = null)
        return Credencial(
            ip = ip,
            porta = porta,
            deviceId = resposta.getString("deviceId"),
            token = resposta.getString("token"),
            lojaId = resposta.getString("storeId"),
            nomeLoja = resposta.optString("storeName"),
        )
    }

    // ── Consulta ──

    /**
     * Roda [acao] contra o PDV com recuperação de rota:
     *
     *  1. tenta com o IP guardado, até duas vezes;
     *  2. se as duas falharem por transporte (IOException), procura o PDV de novo e refaz
     *     **uma** vez com o endereço achado;
     *  3. se nada responder, lança [ErroPdv].
     *
     * Erros de *aplicação* (PDV recusou, 401…) NÃO disparam redescoberta.
     * [aoMudarEndereco] recebe a credencial atualizada quando o endereço muda.
     */
    suspend fun <T> comRetentativa(
        c: Credencial,
        aoMudarEndereco: (Credencial) -> Unit,
        acao: suspend (Credencial) -> T,
    ): T {
        try {
            return acao(c)
        } catch (_: IOException) {
            // Falha de transporte: tenta de novo.
        }
        try {
            return acao(c)
        } catch (_: IOException) {
            // Segunda falha de transporte: procura o PDV na rede.
        }
        val achados = procurar(lojaId = c.lojaId, porta = c.porta)
        val novo = achados.firstOrNull()
            ?: throw ErroPdv("", semConexao = true)

        val atualizada = c.copy(ip = novo.ip, porta = novo.porta)
        if (atualizada != c) aoMudarEndereco(atualizada)
        return try {
            acao(atualizada)
        } catch (_: IOException) {
            throw ErroPdv("", semConexao = true)
        }
    }

    fun base(c: Credencial) = "http://${c.ip}:${c.porta}"

    /**
     * GET/POST JSON. Lança [ErroPdv] com a mensagem do servidor quando a resposta indica erro.
     */
    suspend fun requisitar(
        metodo: String,
        url: String,
        corpo: JSONObject?,
        c: Credencial?,
        sessao: String?,
    ): JSONObject = withContext(Dispatchers.IO) {
        val conexao = URL(url).openConnection() as HttpURLConnection
        try {
            conexao.apply {
                requestMethod = metodo
                connectTimeout = TEMPO_CONEXAO
                readTimeout = TEMPO_LEITURA
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Connection", "close")
                c?.let {
                    setRequestProperty("Authorization", "Bearer ${it.token}")
                    setRequestProperty("X-Device-Id", it.deviceId)
                }
                sessao?.let { setRequestProperty("X-Waiter-Session", it) }
            }
            if (corpo != null) {
                val bytes = corpo.toString().toByteArray(Charsets.UTF_8)
                conexao.doOutput = true
                conexao.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conexao.setFixedLengthStreamingMode(bytes.size)
                conexao.outputStream.use { it.write(bytes) }
            }

            val codigo = conexao.responseCode
            val texto = (if (codigo in 200..299) conexao.inputStream else conexao.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            val resposta = runCatching { JSONObject(texto.orEmpty()) }.getOrDefault(JSONObject())

            if (codigo in 200..299 && resposta.optBoolean("")) return@withContext resposta

            val mensagem = resposta.optString("message").ifBlank {
                when (codigo) {
                    404 -> "O PDV ainda não tem a comanda habilitada. Atualize o PDV."
                    else -> "O PDV respondeu com erro ($codigo)."
                }
            }
            throw ErroPdv(
                mensagem = mensagem,
                semAcesso = codigo == 401 && resposta.optString("code") != "session_expired",
                sessaoExpirada = resposta.optString("code") == "session_expired",
            )
        } finally {
            conexao.disconnect()
        }
    }
}
