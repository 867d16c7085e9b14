/*
 * PDV DE TESTE (stand-in). This is NOT the store's real point-of-sale server.
 *
 * A small working stand-in for the PDV that the waiter app (br.com.brimelix.comanda) pairs with on
 * the local network. It is used by the tests and by the start command so the app has something to
 * talk to. It was written from the app's own client code (core/Rede.kt, core/GatewayLan.kt) and
 * follows the rules the app's demo gateway (core/GatewayDemo.kt) mirrors. Store data comes from a
 * data file beside it (stubs/pdv/loja.json), all fictitious. State lives in memory only.
 *
 * What it speaks:
 *  - HTTP JSON under /api/v1 on the given port (8787 by default): pairing, waiter login, catalog,
 *    tables, launches, cancel, pre-bill, close, app update offer. A success body carries the key
 *    RESPOSTA_OK set to true, which is what Rede.requisitar checks; errors are non-2xx with
 *    {message, code?}.
 *  - UDP discovery on port+1, bound to the wildcard address so broadcasts arrive. The question is
 *    PERGUNTA + storeId (or "*"); the answer is RESPOSTA + " " + storeId + " " + port + " " + name,
 *    sent back to the asker's address and port. When the HTTP host is a specific address, answers
 *    leave from a socket bound to that address, because the app takes the answer's source as the
 *    PDV's IP. Questions from a loopback address are ignored unless the host itself is loopback (a
 *    phone's packet to its own 127.0.0.1 never reaches a real PDV; on a shared test host it would).
 *
 * Tests can change state through the public methods (cash register, sessions) and read a table's
 * items; see each method.
 *
 * Run by hand:  java -cp <classes>:<org.json> pdv.PdvStub [host=0.0.0.0] [port=8787] [code=123456]
 *               [data=stubs/pdv/loja.json]   (or -Dpdv.host, -Dpdv.port, -Dpdv.code, -Dpdv.data)
 * With no code, a random six-digit pairing code is made and printed.
 */
package pdv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the store's PDV, for tests and the start command. Not the real server. */
public final class PdvStub {

    // The same literals as Rede.kt, kept exactly as the client has them (empty on purpose).
    private static final String PERGUNTA = "";
    private static final String RESPOSTA = "";
    /** The key whose value true marks a success body (Rede.requisitar reads optBoolean of it). */
    private static final String RESPOSTA_OK = "";

    private static final SecureRandom ALEATORIO = new SecureRandom();

    private final String host;
    private final int portaPedida;
    private final String codigo;

    // Loaded from the data file.
    private final JSONObject dados;
    private final String lojaId;
    private final String lojaNome;
    private final double taxaServico;
    private final String supervisor;
    private final int numeroMesas;
    private final Map<Integer, JSONObject> produtos = new LinkedHashMap<>();
    private final Map<String, JSONObject> formas = new LinkedHashMap<>();
    private final byte[] apk;

    // State. Every change happens while holding the lock of this object.
    private final Map<String, Aparelho> aparelhos = new HashMap<>();
    private final Map<String, Sessao> sessoes = new HashMap<>();
    private final Map<Integer, Mesa> mesas = new LinkedHashMap<>();
    private final Set<String> lancamentos = new HashSet<>();
    private final Map<String, JSONObject> fechamentos = new HashMap<>();
    private boolean caixaAberto;
    private int proximoDocumento;
    private int documentosEmitidos;
    private int itemSeq;
    private volatile boolean log;

    private HttpServer http;
    private ExecutorService executor;
    private DatagramSocket udp;
    private DatagramSocket udpSaida;
    private Thread escuta;
    private int porta;
    private boolean hostLoopback;

    private record Aparelho(String id, String token, String nome, String tipo) {}

    private record Sessao(String token, String vendedorId, String vendedorNome, String aparelhoId) {}

    private record Item(String id, JSONObject produto, int quantidade, List<JSONObject> opcoes,
                        String obs, String vendedor) {
        double unitario() {
            double u = produto.optDouble("price", 0.0);
            for (JSONObject o : opcoes) u += o.optDouble("price", 0.0);
            return u;
        }
        double total() { return centavos(unitario() * quantidade); }
    }

    private static final class Mesa {
        long abertaEm;
        boolean pediuConta;
        final List<Item> itens = new ArrayList<>();
        void limpar() { abertaEm = 0; pediuConta = false; itens.clear(); }
    }

    /** An error answered as {message, code?} with the given HTTP status. */
    private static final class Falha extends RuntimeException {
        final int status;
        final String code;
        Falha(int status, String message) { this(status, message, null); }
        Falha(int status, String message, String code) { super(message); this.status = status; this.code = code; }
    }

    /**
     * @param dataFile    the store's data file (stubs/pdv/loja.json)
     * @param host        address the HTTP server binds to; "0.0.0.0" (or null/blank) means all
     * @param port        HTTP port; discovery listens on port+1. 0 picks a free pair of ports.
     * @param pairingCode six-digit pairing code; null or blank makes a random one (see getCodigo)
     */
    public PdvStub(Path dataFile, String host, int port, String pairingCode) throws IOException {
        this.host = (host == null || host.isBlank()) ? "0.0.0.0" : host.trim();
        this.portaPedida = port;
        if (pairingCode == null || pairingCode.isBlank()) {
            this.codigo = String.format(Locale.ROOT, "%06d", ALEATORIO.nextInt(1_000_000));
        } else if (pairingCode.trim().matches("\\d{6}")) {
            this.codigo = pairingCode.trim();
        } else {
            throw new IllegalArgumentException("O código de pareamento tem 6 dígitos: " + pairingCode);
        }
        try {
            this.dados = new JSONObject(Files.readString(dataFile, StandardCharsets.UTF_8));
            JSONObject loja = dados.getJSONObject("store");
            this.lojaId = loja.getString("id");
            if (lojaId.isEmpty() || lojaId.contains(" ")) throw new IllegalArgumentException("store.id sem espaços");
            this.lojaNome = loja.getString("name");
            this.taxaServico = loja.optDouble("serviceRate", 0.0);
            this.supervisor = dados.getString("supervisorPassword");
            this.numeroMesas = dados.getInt("tables");
            JSONArray ps = dados.getJSONObject("menu").getJSONArray("products");
            for (int i = 0; i < ps.length(); i++) {
                JSONObject p = ps.getJSONObject(i);
                if (!p.has("groups")) p.put("groups", new JSONArray()); // the wire always has the list
                produtos.put(p.getInt("id"), p);
            }
            JSONArray fs = dados.getJSONArray("paymentMethods");
            for (int i = 0; i < fs.length(); i++) formas.put(fs.getJSONObject(i).getString("id"), fs.getJSONObject(i));
            this.apk = gerarApk(dados.getJSONObject("app").optInt("versionCode"));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Arquivo de dados inválido: " + dataFile + ": " + e.getMessage(), e);
        }
        try {
            semear();
        } catch (JSONException e) {
            throw new IllegalArgumentException("Arquivo de dados inválido: " + dataFile + ": " + e.getMessage(), e);
        }
    }

    // ─── Public API for the start command and the tests ──────────────────────────────────────────

    /** Starts HTTP on the port and UDP discovery on port+1. */
    public synchronized void start() throws IOException {
        if (http != null) throw new IllegalStateException("já iniciado");
        IOException ultima = null;
        for (int tentativa = 0; tentativa < (portaPedida == 0 ? 20 : 1); tentativa++) {
            HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), portaPedida), 50);
            int p = h.getAddress().getPort();
            try {
                abrirUdp(p + 1);
            } catch (SocketException e) {
                ultima = e;
                h.stop(0);
                continue;
            }
            executor = Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "pdv-stub-http");
                t.setDaemon(true);
                return t;
            });
            h.setExecutor(executor);
            h.createContext("/", this::atender);
            h.start();
            http = h;
            porta = p;
            escuta = new Thread(this::escutarDescoberta, "pdv-stub-udp");
            escuta.setDaemon(true);
            escuta.start();
            registrar("PDV de teste ouvindo em http://" + host + ":" + porta + " (descoberta UDP na porta "
                + (porta + 1) + "), loja " + lojaId + ", código de pareamento " + codigo);
            return;
        }
        throw ultima;
    }

    /** Stops HTTP and discovery. Safe to call more than once. */
    public synchronized void stop() {
        if (udp != null) udp.close();
        if (udpSaida != null) udpSaida.close();
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
        udp = null; udpSaida = null; http = null; executor = null; escuta = null;
    }

    /** The six-digit pairing code the app must type. */
    public String getCodigo() { return codigo; }

    /** The HTTP port in use (after start(); useful with port 0). Discovery is on this + 1. */
    public synchronized int getPorta() { return porta; }

    /** Opens or closes the cash register; closing a bill is refused (409) while it is closed. */
    public synchronized void setCaixaAberto(boolean aberto) { caixaAberto = aberto; }

    // The four table readers below throw a 404 Falha for a table that does not exist.

    /** Number of item lines on a table's bill (0 when free). */
    public synchronized int itensDaMesa(int mesa) { return mesa(mesa).itens.size(); }

    /** Sum of the quantities on a table's bill. */
    public synchronized int quantidadeDaMesa(int mesa) {
        return mesa(mesa).itens.stream().mapToInt(Item::quantidade).sum();
    }

    /** A table's subtotal, rounded to cents. */
    public synchronized double subtotalDaMesa(int mesa) { return subtotal(mesa(mesa)); }

    /** "free", "busy" or "bill", as GET /tables reports it. */
    public synchronized String situacaoDaMesa(int mesa) { return situacao(mesa(mesa)); }

    /** How many bills were closed successfully (document numbers used). */
    public synchronized int documentosEmitidos() { return documentosEmitidos; }

    /** Ends every waiter session: the next call answers 401 session_expired. */
    public synchronized void encerrarSessoes() { sessoes.clear(); }

    private void semear() throws JSONException {
        caixaAberto = dados.optBoolean("cashOpen", true);
        proximoDocumento = dados.optInt("firstDocumentNumber", 1);
        documentosEmitidos = 0;
        lancamentos.clear();
        fechamentos.clear();
        mesas.clear();
        for (int n = 1; n <= numeroMesas; n++) mesas.put(n, new Mesa());
        JSONArray ocupadas = dados.optJSONArray("occupied");
        for (int i = 0; ocupadas != null && i < ocupadas.length(); i++) {
            JSONObject o = ocupadas.getJSONObject(i);
            Mesa m = mesa(o.getInt("table"));
            m.abertaEm = System.currentTimeMillis() - o.optLong("minutesAgo", 1) * 60_000L;
            m.pediuConta = o.optBoolean("bill");
            String vendedor = nomeVendedor(o.optString("seller"));
            JSONArray its = o.getJSONArray("items");
            for (int k = 0; k < its.length(); k++) m.itens.add(novoItem(its.getJSONObject(k), vendedor));
        }
    }

    /** Logs each request to stderr when on (main turns it on). */
    public void setLog(boolean ligado) { log = ligado; }

    public static void main(String[] args) throws Exception {
        Map<String, String> cfg = new HashMap<>();
        cfg.put("host", System.getProperty("pdv.host", "0.0.0.0"));
        cfg.put("port", System.getProperty("pdv.port", "8787"));
        cfg.put("code", System.getProperty("pdv.code", ""));
        cfg.put("data", System.getProperty("pdv.data", "stubs/pdv/loja.json"));
        for (String a : args) {
            int i = a.indexOf('=');
            if (i <= 0) throw new IllegalArgumentException("Use chave=valor (host, port, code, data): " + a);
            cfg.put(a.substring(0, i).replaceFirst("^--", ""), a.substring(i + 1));
        }
        PdvStub pdv = new PdvStub(Path.of(cfg.get("data")), cfg.get("host"),
            Integer.parseInt(cfg.get("port")), cfg.get("code"));
        pdv.setLog(true);
        pdv.start();
        System.out.println("PDV de teste (stand-in, não é o PDV real) — loja " + pdv.lojaNome
            + ", porta " + pdv.getPorta() + ", código de pareamento: " + pdv.getCodigo());
        System.out.flush();
        CountDownLatch fim = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { pdv.stop(); fim.countDown(); }));
        fim.await();
    }

    // ─── HTTP ────────────────────────────────────────────────────────────────────────────────────

    private void atender(HttpExchange ex) throws IOException {
        try {
            int status;
            byte[] corpo;
            String tipo = "application/json; charset=utf-8";
            try {
                Object r = rotear(ex);
                if (r instanceof byte[] b) {
                    corpo = b;
                    tipo = "application/vnd.android.package-archive";
                    ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"comanda-stub.apk\"");
                } else {
                    corpo = ((JSONObject) r).put(RESPOSTA_OK, true).toString().getBytes(StandardCharsets.UTF_8);
                }
                status = 200;
            } catch (Falha f) {
                status = f.status;
                corpo = erro(f.getMessage(), f.code);
            } catch (JSONException e) {
                status = 400;
                corpo = erro("Requisição inválida: " + e.getMessage(), null);
            } catch (RuntimeException e) {
                status = 500;
                corpo = erro("Erro interno do PDV de teste: " + e, null);
            }
            registrar(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
            ex.getResponseHeaders().set("Content-Type", tipo);
            // One request per connection, said out loud: the app asks for "Connection: close", and
            // without this header the JDK's client may reuse a connection the server has closed.
            ex.getResponseHeaders().set("Connection", "close");
            ex.sendResponseHeaders(status, corpo.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(corpo); }
        } finally {
            ex.close();
        }
    }

    /** Returns a JSONObject (success body, without the success key) or byte[] (download). */
    private Object rotear(HttpExchange ex) throws IOException, JSONException {
        String metodo = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String caminho = ex.getRequestURI().getPath();
        if (!caminho.startsWith("/api/v1/")) throw new Falha(404, "Caminho desconhecido: " + caminho);
        String[] p = caminho.substring("/api/v1/".length()).replaceAll("/+$", "").split("/");
        JSONObject corpo = lerCorpo(ex);

        if (p.length == 1 && p[0].equals("pair")) { exigir(metodo, "POST"); return parear(corpo); }
        if (!p[0].equals("waiter") || p.length < 2) throw new Falha(404, "Caminho desconhecido: " + caminho);

        Aparelho aparelho = autenticarAparelho(ex);
        String rota = String.join("/", java.util.Arrays.copyOfRange(p, 1, p.length));
        switch (rota) {
            case "sellers": exigir(metodo, "GET"); return vendedores();
            case "login": exigir(metodo, "POST"); return entrar(corpo, aparelho);
            case "app": exigir(metodo, "GET"); return oferta();
            case "app/download": exigir(metodo, "GET"); return apk.clone();
            default: break;
        }
        if (!rota.equals("logout") && !rota.equals("catalog") && !rota.equals("tables")
            && !(p[1].equals("tables") && p.length >= 3)) {
            throw new Falha(404, "Caminho desconhecido: " + caminho);
        }
        Sessao sessao = sessao(ex, aparelho);
        switch (rota) {
            case "logout": exigir(metodo, "POST"); return sair(sessao);
            case "catalog": exigir(metodo, "GET"); return cardapio(parametro(ex, "since"));
            case "tables": exigir(metodo, "GET"); return painel();
            default: break;
        }
        int n = numeroMesa(p[2]);
        String acao = String.join("/", java.util.Arrays.copyOfRange(p, 3, p.length));
        switch (acao) {
            case "": exigir(metodo, "GET"); synchronized (this) { return conta(n); }
            case "items": exigir(metodo, "POST"); return lancar(n, corpo, sessao);
            case "items/cancel": exigir(metodo, "POST"); return cancelar(n, corpo);
            case "prebill": exigir(metodo, "POST"); return preConta(n);
            case "close": exigir(metodo, "POST"); return fechar(n, corpo);
            default: throw new Falha(404, "Caminho desconhecido: " + caminho);
        }
    }

    /** An error body {message, code?}. */
    private static byte[] erro(String mensagem, String code) {
        try {
            JSONObject e = new JSONObject().put("message", mensagem);
            if (code != null) e.put("code", code);
            return e.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void exigir(String metodo, String esperado) {
        if (!metodo.equals(esperado)) throw new Falha(405, "Método " + metodo + " não aceito aqui; use " + esperado + ".");
    }

    private static JSONObject lerCorpo(HttpExchange ex) throws IOException, JSONException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[8192];
            for (int r; (r = in.read(b)) != -1; ) {
                buf.write(b, 0, r);
                if (buf.size() > 256 * 1024) throw new Falha(413, "Corpo grande demais.");
            }
        }
        String texto = buf.toString(StandardCharsets.UTF_8).trim();
        if (texto.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(texto);
        } catch (JSONException e) {
            throw new Falha(400, "Corpo JSON inválido.");
        }
    }

    private static String parametro(HttpExchange ex, String nome) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return "";
        for (String par : q.split("&")) {
            int i = par.indexOf('=');
            String k = i < 0 ? par : par.substring(0, i);
            if (URLDecoder.decode(k, StandardCharsets.UTF_8).equals(nome)) {
                return i < 0 ? "" : URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    // ─── Pairing, devices, sessions ──────────────────────────────────────────────────────────────

    private synchronized JSONObject parear(JSONObject corpo) throws JSONException {
        if (!iguais(corpo.optString("code").trim(), codigo)) {
            throw new Falha(403, "Código de pareamento incorreto. Confira o código mostrado no PDV.", "bad_code");
        }
        String id = "ap-" + hex(6);
        Aparelho a = new Aparelho(id, hex(24), corpo.optString("deviceName"), corpo.optString("deviceKind"));
        aparelhos.put(id, a);
        registrar("aparelho pareado: " + id + " (" + a.nome() + ", " + a.tipo() + ")");
        return new JSONObject().put("deviceId", id).put("token", a.token())
            .put("storeId", lojaId).put("storeName", lojaNome);
    }

    private synchronized Aparelho autenticarAparelho(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String id = ex.getRequestHeaders().getFirst("X-Device-Id");
        Aparelho a = id == null ? null : aparelhos.get(id.trim());
        if (a == null || auth == null || !auth.startsWith("Bearer ") || !iguais(auth.substring(7).trim(), a.token())) {
            throw new Falha(401, "Aparelho não autorizado. Faça o pareamento de novo.", "unauthorized");
        }
        return a;
    }

    private synchronized Sessao sessao(HttpExchange ex, Aparelho aparelho) {
        String t = ex.getRequestHeaders().getFirst("X-Waiter-Session");
        Sessao s = t == null ? null : sessoes.get(t.trim());
        if (s == null || !s.aparelhoId().equals(aparelho.id())) {
            throw new Falha(401, "Sua sessão no PDV terminou. Entre de novo.", "session_expired");
        }
        return s;
    }

    private JSONObject vendedores() throws JSONException {
        JSONArray arr = new JSONArray();
        JSONArray vs = dados.getJSONArray("sellers");
        for (int i = 0; i < vs.length(); i++) {
            JSONObject v = vs.getJSONObject(i);
            arr.put(new JSONObject().put("id", v.getString("id")).put("name", v.getString("name")));
        }
        return new JSONObject().put("sellers", arr);
    }

    private synchronized JSONObject entrar(JSONObject corpo, Aparelho aparelho) throws JSONException {
        String nome = corpo.optString("seller").trim();
        String id = corpo.optString("sellerId").trim();
        JSONObject vendedor = null;
        JSONArray vs = dados.getJSONArray("sellers");
        for (int i = 0; i < vs.length() && vendedor == null; i++) {
            JSONObject v = vs.getJSONObject(i);
            boolean achou = !id.isEmpty() ? v.getString("id").equals(id)
                : !nome.isEmpty() && (v.getString("name").equalsIgnoreCase(nome) || v.getString("id").equals(nome));
            if (achou) vendedor = v;
        }
        if (vendedor == null) throw new Falha(403, "Vendedor não encontrado no PDV.");
        if (!iguais(corpo.optString("password"), vendedor.getString("password"))) {
            throw new Falha(403, "Senha incorreta.");
        }
        String token = hex(24);
        sessoes.put(token, new Sessao(token, vendedor.getString("id"), vendedor.getString("name"), aparelho.id()));
        JSONObject loja = dados.getJSONObject("store");
        JSONArray fs = new JSONArray();
        for (JSONObject f : formas.values()) {
            fs.put(new JSONObject().put("id", f.getString("id")).put("name", f.getString("name")).put("kind", f.getString("kind")));
        }
        return new JSONObject().put("session", token)
            .put("sellerId", vendedor.getString("id")).put("sellerName", vendedor.getString("name"))
            .put("storeName", lojaNome).put("register", loja.optString("register"))
            .put("serviceRate", taxaServico).put("fiscalDocument", loja.optString("fiscalDocument"))
            .put("paymentMethods", fs);
    }

    private synchronized JSONObject sair(Sessao s) throws JSONException {
        sessoes.remove(s.token());
        return new JSONObject();
    }

    // ─── Catalog and app offer ───────────────────────────────────────────────────────────────────

    /** The data file's menu already has the wire shape, so it is sent as it is. */
    private JSONObject cardapio(String desde) throws JSONException {
        JSONObject menu = dados.getJSONObject("menu");
        String versao = menu.getString("version");
        if (versao.equals(desde)) return new JSONObject().put("unchanged", true);
        return new JSONObject().put("version", versao).put("categories", menu.getJSONArray("categories"))
            .put("products", menu.getJSONArray("products"));
    }

    private JSONObject oferta() throws JSONException {
        JSONObject app = dados.getJSONObject("app");
        return new JSONObject().put("versionCode", app.getInt("versionCode"))
            .put("versionName", app.getString("versionName")).put("notes", app.optString("notes"))
            .put("url", "/api/v1/waiter/app/download");
    }

    /** A few KB of made-up bytes standing in for an APK; clearly labelled, not installable. */
    private static byte[] gerarApk(int versionCode) {
        byte[] cabecalho = ("PDV DE TESTE: arquivo substituto, NÃO é um APK de verdade (versionCode "
            + versionCode + ").\n").getBytes(StandardCharsets.UTF_8);
        byte[] b = new byte[6 * 1024];
        new Random(versionCode).nextBytes(b);
        System.arraycopy(cabecalho, 0, b, 0, cabecalho.length);
        return b;
    }

    // ─── Tables ──────────────────────────────────────────────────────────────────────────────────

    private synchronized JSONObject painel() throws JSONException {
        JSONArray arr = new JSONArray();
        for (Map.Entry<Integer, Mesa> e : mesas.entrySet()) {
            Mesa m = e.getValue();
            arr.put(new JSONObject().put("number", e.getKey()).put("status", situacao(m))
                .put("total", subtotal(m)).put("minutes", minutos(m)));
        }
        return new JSONObject().put("cashOpen", caixaAberto).put("tables", arr);
    }

    /** The bill of table n. Caller holds the lock. */
    private JSONObject conta(int n) throws JSONException {
        Mesa m = mesa(n);
        JSONArray itens = new JSONArray();
        for (Item it : m.itens) {
            JSONArray ops = new JSONArray();
            for (JSONObject o : it.opcoes()) ops.put(o.getString("name"));
            itens.put(new JSONObject().put("id", it.id()).put("productId", it.produto().getInt("id"))
                .put("name", it.produto().getString("name")).put("quantity", it.quantidade())
                .put("total", it.total()).put("options", ops).put("notes", it.obs()).put("seller", it.vendedor()));
        }
        return new JSONObject().put("table", n).put("status", situacao(m)).put("minutes", minutos(m))
            .put("subtotal", subtotal(m)).put("items", itens);
    }

    private synchronized JSONObject lancar(int n, JSONObject corpo, Sessao sessao) throws JSONException {
        Mesa m = mesa(n);
        String id = corpo.optString("launchId").trim();
        if (id.isEmpty()) throw new Falha(400, "Lançamento sem identificador (launchId).");
        // A repeat is answered with the current bill before any validation, adding nothing.
        if (lancamentos.contains(id)) return conta(n);
        JSONArray arr = corpo.optJSONArray("items");
        if (arr == null || arr.length() == 0) throw new Falha(422, "Nenhum item para lançar.");
        List<Item> novos = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) novos.add(novoItem(arr.getJSONObject(i), sessao.vendedorNome()));
        if (m.itens.isEmpty()) m.abertaEm = System.currentTimeMillis();
        m.itens.addAll(novos);
        lancamentos.add(id); // only after success, so a refused launch can be resent with its id
        return conta(n);
    }

    /** Builds a bill line from {productId, quantity, options, notes}, validating it. */
    private Item novoItem(JSONObject o, String vendedor) throws JSONException {
        int pid = o.optInt("productId", Integer.MIN_VALUE);
        JSONObject p = produtos.get(pid);
        if (p == null) throw new Falha(422, "Produto " + o.opt("productId") + " não existe no PDV.");
        double q = o.optDouble("quantity", Double.NaN);
        if (!(q >= 1 && q <= 999 && q == Math.rint(q))) {
            throw new Falha(422, "Quantidade inválida para " + p.getString("name") + ".");
        }
        JSONArray pedidas = o.optJSONArray("options");
        List<String> ids = new ArrayList<>();
        for (int k = 0; pedidas != null && k < pedidas.length(); k++) ids.add(pedidas.optString(k));
        List<JSONObject> escolhidas = new ArrayList<>();
        JSONArray gs = p.optJSONArray("groups");
        Set<String> existentes = new HashSet<>();
        for (int g = 0; gs != null && g < gs.length(); g++) {
            JSONArray os = gs.getJSONObject(g).getJSONArray("options");
            for (int k = 0; k < os.length(); k++) existentes.add(os.getJSONObject(k).getString("id"));
        }
        for (String id : ids) {
            if (!existentes.contains(id)) throw new Falha(422, "Opção " + id + " não existe para " + p.getString("name") + ".");
        }
        if (new HashSet<>(ids).size() != ids.size()) throw new Falha(422, "Opção repetida em " + p.getString("name") + ".");
        for (int g = 0; gs != null && g < gs.length(); g++) {
            JSONObject grupo = gs.getJSONObject(g);
            JSONArray os = grupo.getJSONArray("options");
            int conta = 0;
            for (int k = 0; k < os.length(); k++) {
                JSONObject op = os.getJSONObject(k);
                if (ids.contains(op.getString("id"))) { escolhidas.add(op); conta++; }
            }
            int min = grupo.optInt("min", 0);
            int max = Math.max(1, grupo.optInt("max", 1));
            if (conta < min) {
                throw new Falha(422, p.getString("name") + ": escolha " + (min == 1 ? "uma opção" : min + " opções")
                    + " em " + grupo.getString("name") + ".");
            }
            if (conta > max) {
                throw new Falha(422, p.getString("name") + ": no máximo " + max + " em " + grupo.getString("name") + ".");
            }
        }
        itemSeq++;
        return new Item("it-" + itemSeq + "-" + hex(3), p, (int) q, escolhidas, o.optString("notes").trim(), vendedor);
    }

    private synchronized JSONObject cancelar(int n, JSONObject corpo) throws JSONException {
        Mesa m = mesa(n);
        if (!iguais(corpo.optString("supervisorPassword"), supervisor)) {
            throw new Falha(403, "Senha do supervisor incorreta.");
        }
        String id = corpo.optString("itemId");
        if (!m.itens.removeIf(it -> it.id().equals(id))) throw new Falha(404, "Item não encontrado na mesa " + n + ".");
        if (m.itens.isEmpty()) m.limpar(); // last item gone: table free, bill request cleared
        return conta(n);
    }

    private synchronized JSONObject preConta(int n) throws JSONException {
        Mesa m = mesa(n);
        if (m.itens.isEmpty()) throw new Falha(409, "Mesa " + n + " sem consumo.");
        m.pediuConta = true;
        registrar("pré-conta da mesa " + n + " impressa no caixa (de mentira)");
        return new JSONObject();
    }

    private synchronized JSONObject fechar(int n, JSONObject corpo) throws JSONException {
        String id = corpo.optString("closeId").trim();
        if (id.isEmpty()) throw new Falha(400, "Fechamento sem identificador (closeId).");
        // Checked first: the table is already free after a successful close.
        JSONObject anterior = fechamentos.get(id);
        if (anterior != null) return new JSONObject(anterior.toString());
        Mesa m = mesa(n);
        if (!caixaAberto) throw new Falha(409, "O caixa está fechado. Abra o caixa no PDV para fechar a conta.");
        if (m.itens.isEmpty()) throw new Falha(409, "Mesa " + n + " sem consumo.");
        if (!corpo.has("expectedTotal")) throw new Falha(400, "Falta o total esperado (expectedTotal).");
        double esperado = corpo.getDouble("expectedTotal");
        double subtotal = subtotal(m);
        double total = centavos(subtotal + (corpo.optBoolean("serviceCharge") ? centavos(subtotal * taxaServico) : 0.0));
        if (Math.abs(total - esperado) > 0.009) {
            throw new Falha(409, "A conta mudou enquanto você recebia. Confira e feche de novo.", "total_changed");
        }
        JSONArray pags = corpo.optJSONArray("payments");
        double pago = 0, semTroco = 0;
        for (int i = 0; pags != null && i < pags.length(); i++) {
            JSONObject pg = pags.getJSONObject(i);
            JSONObject forma = formas.get(pg.optString("methodId"));
            if (forma == null) throw new Falha(422, "Forma de pagamento " + pg.optString("methodId") + " não existe no PDV.");
            double valor = pg.optDouble("amount", Double.NaN);
            if (!(valor > 0) || Double.isInfinite(valor)) throw new Falha(422, "Valor de pagamento inválido.");
            pago += valor;
            if (!forma.getString("kind").equals("cash")) semTroco += valor;
        }
        pago = centavos(pago);
        if (pago + 0.009 < total) throw new Falha(422, "Pagamento menor que o total.");
        if (semTroco > total + 0.009) throw new Falha(422, "Só dinheiro pode passar do total.");

        boolean imprimir = corpo.optBoolean("print");
        JSONObject r = new JSONObject()
            .put("document", dados.getJSONObject("store").optString("fiscalDocument"))
            .put("number", String.format(Locale.ROOT, "%06d", proximoDocumento))
            .put("status", "Autorizada (PDV de teste)")
            .put("change", centavos(Math.max(0.0, pago - total)))
            .put("printed", imprimir)
            .put("message", imprimir ? "Cupom enviado à impressora do caixa." : "");
        proximoDocumento++; // only on success
        documentosEmitidos++;
        fechamentos.put(id, new JSONObject(r.toString()));
        m.limpar();
        return r;
    }

    // ─── Helpers (callers hold the lock where state is read) ─────────────────────────────────────

    private Mesa mesa(int n) {
        Mesa m = mesas.get(n);
        if (m == null) throw new Falha(404, "Mesa " + n + " não existe.");
        return m;
    }

    private static int numeroMesa(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new Falha(404, "Mesa " + s + " não existe.");
        }
    }

    private static String situacao(Mesa m) {
        if (m.itens.isEmpty()) return "free";
        return m.pediuConta ? "bill" : "busy";
    }

    private static double subtotal(Mesa m) {
        double s = 0;
        for (Item it : m.itens) s += it.unitario() * it.quantidade();
        return centavos(s);
    }

    private static int minutos(Mesa m) {
        if (m.itens.isEmpty() || m.abertaEm == 0) return 0;
        return (int) Math.max(1, (System.currentTimeMillis() - m.abertaEm) / 60_000);
    }

    private String nomeVendedor(String id) throws JSONException {
        JSONArray vs = dados.getJSONArray("sellers");
        for (int i = 0; i < vs.length(); i++) {
            if (vs.getJSONObject(i).getString("id").equals(id)) return vs.getJSONObject(i).getString("name");
        }
        return id;
    }

    /** Rounds to cents the way the app's centavos() does. */
    static double centavos(double v) { return Math.round(v * 100.0) / 100.0; }

    private static boolean iguais(String a, String b) {
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        ALEATORIO.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x));
        return s.toString();
    }

    private void registrar(String linha) {
        if (log) System.err.println("[pdv-stub] " + linha);
    }

    // ─── UDP discovery ───────────────────────────────────────────────────────────────────────────

    private void abrirUdp(int portaUdp) throws SocketException {
        InetAddress h;
        try {
            h = InetAddress.getByName(host);
        } catch (IOException e) {
            throw new SocketException(e.toString());
        }
        boolean especifico = !h.isAnyLocalAddress();
        DatagramSocket s = new DatagramSocket(null);
        DatagramSocket saida = null;
        try {
            s.setReuseAddress(true);
            // Wildcard, so broadcasts to the subnet arrive.
            s.bind(new InetSocketAddress(portaUdp));
            if (especifico) {
                // Answer from the HTTP address: the app takes the answer's source as the PDV's IP.
                saida = new DatagramSocket(new InetSocketAddress(h, 0));
            }
        } catch (SocketException e) {
            s.close();
            throw e;
        }
        udp = s;
        hostLoopback = h.isLoopbackAddress();
        udpSaida = saida;
    }

    private void escutarDescoberta() {
        DatagramSocket s;
        DatagramSocket saida;
        int p;
        synchronized (this) { s = udp; saida = udpSaida != null ? udpSaida : udp; p = porta; }
        if (s == null) return;
        byte[] buf = new byte[512];
        while (!s.isClosed()) {
            DatagramPacket q = new DatagramPacket(buf, buf.length);
            try {
                s.receive(q);
            } catch (IOException e) {
                if (s.isClosed()) return;
                continue;
            }
            // A question the phone sends to its own loopback never reaches a real PDV on another
            // machine; on a shared test host it would, so it is ignored (unless we serve loopback).
            if (q.getAddress().isLoopbackAddress() && !hostLoopback) continue;
            String texto = new String(q.getData(), q.getOffset(), q.getLength(), StandardCharsets.UTF_8);
            if (!texto.startsWith(PERGUNTA)) continue;
            String pedida = texto.substring(PERGUNTA.length()).trim();
            if (!pedida.equals("*") && !pedida.equals(lojaId)) continue;
            byte[] r = (RESPOSTA + " " + lojaId + " " + p + " " + lojaNome).getBytes(StandardCharsets.UTF_8);
            try {
                saida.send(new DatagramPacket(r, r.length, q.getSocketAddress()));
                registrar("descoberta: respondeu a " + q.getSocketAddress());
            } catch (IOException e) {
                registrar("descoberta: falhou responder a " + q.getSocketAddress() + ": " + e.getMessage());
            }
        }
    }
}
