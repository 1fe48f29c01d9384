/*
 * Imitates the three providers' HTTP servers in one process. Each request is read whole, its body
 * parsed as JSON, or as a map when it is form-encoded, and dispatched by method and path in
 * Estado.rotear while the class lock is held, so the handlers share the in-memory Provedor maps
 * without further locking. Handlers fail by throwing Falha, which atender turns into the JSON
 * error body, and any other RuntimeException becomes a 400. Entry, promotion-validity and receipt
 * times are fixed relative to the instant Estado is built, so each start resets them. Nepos
 * payments move on only when a status, verify or Pix-pay call runs processar.
 */
package servidor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the servers of the three parking providers (WPS, Linkc and Nepos) that the library's
 * conexao requests talk to; a test tool, not part of the library. It answers on 127.0.0.1 only, keeps
 * everything in memory and reloads dados.json (next to this file) on every start. Endpoints and JSON
 * are those the conexao requests send and read; errors answer {"codigo": n, "mensagem": "..."} with a
 * non-2xx status.
 *
 * Rules, with the data of dados.json:
 * - Amount due: the provider's tariff over the minutes since entry (free up to "tolerancia", then the
 *   first hour and each further hour started, at most "diaria" per 24 h). Entry = start time minus
 *   "minutosAtras". Linkc values travel as "12.50", Nepos in reais, WPS in cents.
 * - Promotions: VALOR (cents off), PERCENTUAL, MUDANCA_TARIFA (another tariff). A WPS promotion with
 *   "cupom" applies once the ticket's valid fiscal receipts reach "valorAlvo"; a WPS promotion that is
 *   unknown, expired or of another garage gives -1003. A Linkc ticket gets the best promotion of its
 *   garage whose "minimoCupons" its receipts reach; "limiteUsos" caps paid uses (then 412).
 * - Fiscal receipts: the text must hold a 44-digit NFC-e key with a valid check digit, listed in
 *   "cuponsFiscais", issued after the ticket's entry and not used by another ticket.
 * - Cards: a number ending in 0000 is refused when charged (WPS/Linkc 422, Nepos code 7); a Linkc card
 *   ending in 9999 gets 502 (operator down); expired cards get 422, incomplete data 400. WPS: a paid
 *   ticket gives code 49; the exemption needs a promotion and an amount below the minimum sent; a
 *   card payment with nothing due is recorded without card checks.
 * - Pix: a charge carries an EMV "copia e cola" code and expires after "validadePixMinutos";
 *   POST /{wps|nepos}/pix/{idTransacao}/pagar pays it from outside, as the payer's bank would.
 * - Nepos: a consultation opens a payment deadline ("prazoPagamentoMinutos"; code 4 after it); the
 *   amount sent must be the amount due (else 11); a paid ticket gives 12; a card payment is processed
 *   "atrasoProcessamentoMs" after acceptance (status 1, then 6, or the ticket's "recusa" code, e.g. 9).
 *   A card registered on the partner page is validated after the same delay (409 until then); one
 *   ending in 9999 is then refused (422), as is an unknown token.
 * - Statements per client come from the payments made while running (a WPS entry's valorComPromocao is
 *   the amount paid); tracking events are kept in memory (eventos()).
 */
public final class ServidorProvedores {

    private static final Gson GSON = new Gson();
    private static final SecureRandom ALEATORIO = new SecureRandom();
    private static final Pattern CHAVE_NFCE = Pattern.compile("\\d{44}");
    private static final String[] RECUSAS = {"", "", "", "", "Transação expirada.", "", "", "Transação negada.", "",
            "Transação cancelada.", "", "Transação não concluída.", "Ticket já pago."};

    private static HttpServer servidor;
    private static Estado estado;

    private ServidorProvedores() {
    }

    /** Starts the server on 127.0.0.1 with fresh data; port 0 takes a free one. Returns the port. */
    public static synchronized int start(int porta) throws IOException {
        stop();
        estado = new Estado(carregarDados());
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        servidor.createContext("/", ServidorProvedores::atender);
        servidor.start();
        return servidor.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (servidor != null) {
            servidor.stop(0);
            servidor = null;
        }
    }

    /** Tracking events received since the start, oldest first. */
    public static synchronized List<JsonObject> eventos() { return new ArrayList<>(estado.eventos); }

    public static void main(String[] args) throws IOException {
        int porta = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("ServidorProvedores: http://127.0.0.1:" + porta);
    }

    private static JsonObject carregarDados() throws IOException {
        return JsonParser.parseString(Files.readString(Paths.get("stubs/servidor/dados.json"))).getAsJsonObject();
    }

    // ---- HTTP ----

    /** An error answer: HTTP status, optional provider code and message. */
    static final class Falha extends RuntimeException {
        final int status;
        final Integer codigo;

        Falha(int status, Integer codigo, String mensagem) {
            super(mensagem);
            this.status = status;
            this.codigo = codigo;
        }
    }

    /** Fails the request with that status (and provider code, when not null) unless ok holds. */
    static void exigir(boolean ok, int status, Integer codigo, String mensagem) {
        if (!ok) {
            throw new Falha(status, codigo, mensagem);
        }
    }

    /** What a handler gives back: a status with a JSON or HTML body, or a redirect (local). */
    static final class Resposta {
        final int status;
        final String tipo;
        final String corpo;
        String local;

        Resposta(int status, String tipo, String corpo) {
            this.status = status;
            this.tipo = tipo;
            this.corpo = corpo;
        }
    }

    private static void atender(HttpExchange troca) throws IOException {
        Resposta resposta;
        try {
            String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String tipo = troca.getRequestHeaders().getFirst("Content-Type");
            boolean formulario = tipo != null && tipo.contains("x-www-form-urlencoded");
            synchronized (ServidorProvedores.class) {
                resposta = estado.rotear(troca.getRequestMethod() + " " + troca.getRequestURI().getPath(),
                        decodificar(troca.getRequestURI().getRawQuery()),
                        !formulario && !corpo.isBlank() ? JsonParser.parseString(corpo).getAsJsonObject() : new JsonObject(),
                        formulario ? decodificar(corpo) : null, "http://" + troca.getRequestHeaders().getFirst("Host"));
            }
        } catch (Falha f) {
            resposta = json(f.status, obj("codigo", f.codigo, "mensagem", f.getMessage()));
        } catch (RuntimeException e) {
            resposta = json(400, obj("mensagem", "Requisição inválida: " + e.getMessage()));
        }
        if (resposta.local != null) {
            troca.getResponseHeaders().set("Location", resposta.local);
            troca.sendResponseHeaders(resposta.status, -1);
            troca.close();
            return;
        }
        byte[] bytes = resposta.corpo.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", resposta.tipo);
        troca.sendResponseHeaders(resposta.status, bytes.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(bytes);
        }
    }

    private static Map<String, String> decodificar(String texto) {
        Map<String, String> mapa = new HashMap<>();
        if (texto != null && !texto.isEmpty()) {
            for (String par : texto.split("&")) {
                String[] partes = par.split("=", 2);
                mapa.put(URLDecoder.decode(partes[0], StandardCharsets.UTF_8),
                        partes.length > 1 ? URLDecoder.decode(partes[1], StandardCharsets.UTF_8) : "");
            }
        }
        return mapa;
    }

    static Resposta json(int status, JsonElement json) { return new Resposta(status, "application/json; charset=utf-8", json.toString()); }

    static Resposta html(int status, String titulo, String conteudo) {
        return new Resposta(status, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + titulo + "</title></head><body><h3>"
                + titulo + "</h3>" + conteudo + "</body></html>");
    }

    // ---- JSON and value helpers ----

    /** A JSON object from name/value pairs; null values are left out. */
    static JsonObject obj(Object... pares) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < pares.length; k += 2) {
            if (pares[k + 1] != null) {
                o.add((String) pares[k], pares[k + 1] instanceof JsonElement ? (JsonElement) pares[k + 1] : GSON.toJsonTree(pares[k + 1]));
            }
        }
        return o;
    }

    /** The given fields of an object that it has. */
    static JsonObject copiar(JsonObject origem, String... campos) {
        JsonObject o = new JsonObject();
        for (String campo : campos) {
            if (origem.has(campo)) {
                o.add(campo, origem.get(campo));
            }
        }
        return o;
    }

    static String s(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? null : e.getAsString(); }
    static int i(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? 0 : e.getAsInt(); }
    static long l(JsonObject o, String k) { return o.get(k).getAsLong(); }
    static double d(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? 0 : e.getAsDouble(); }
    static boolean b(JsonObject o, String k, boolean padrao) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? padrao : e.getAsBoolean(); }
    static long agora() { return System.currentTimeMillis(); }
    static String data(long instante) { return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(instante)); }
    static String reais(int centavos) { return String.format(Locale.US, "%.2f", centavos / 100.0); }

    static String hex(int bytes) { return String.format("%0" + 2 * bytes + "X", new BigInteger(8 * bytes, ALEATORIO)); }
    static String autorizacao() { return String.format("%06d", ALEATORIO.nextInt(1000000)); }

    /** Tariff in cents for a stay of the given minutes. */
    static int tarifa(JsonObject t, long minutos) {
        if (minutos <= i(t, "tolerancia")) {
            return 0;
        }
        long resto = minutos % 1440;
        long parcial = resto == 0 ? 0 : Math.min(i(t, "diaria"), i(t, "primeiraHora") + Math.max(0, (resto + 59) / 60 - 1) * i(t, "horaAdicional"));
        return (int) (minutos / 1440 * i(t, "diaria") + parcial);
    }

    /** Amount in cents a promotion leaves of the tariff. */
    static int comPromocao(JsonObject promocao, JsonObject tarifa, long minutos) {
        int cheio = tarifa(tarifa, minutos);
        String tipo = s(promocao, "tipoDesconto");
        if ("MUDANCA_TARIFA".equals(tipo)) {
            return Math.min(cheio, tarifa(promocao.getAsJsonObject("tarifa"), minutos));
        }
        if ("PERCENTUAL".equals(tipo)) {
            return cheio - (int) Math.round(cheio * d(promocao, "desconto") / 100.0);
        }
        return Math.max(0, cheio - i(promocao, "desconto"));
    }

    /** A typed card ("MMyyyy" expiry); 400 when its data is incomplete, 422 when expired. */
    static JsonObject cartao(String numero, String validade, String cvv, String titular) {
        String digitos = numero == null ? "" : numero.replaceAll("\\D", "");
        exigir(digitos.length() >= 13 && digitos.length() <= 19 && cvv != null && cvv.matches("\\d{3,4}")
                && validade != null && validade.matches("(0[1-9]|1[0-2])\\d{4}"), 400, null, "Dados do cartão incompletos.");
        exigir(!YearMonth.of(Integer.parseInt(validade.substring(2)), Integer.parseInt(validade.substring(0, 2))).isBefore(YearMonth.now()),
                422, null, "Cartão vencido.");
        return obj("numero", digitos, "titular", titular, "bandeira", digitos.startsWith("4") ? "VISA"
                : digitos.startsWith("5") ? "MASTERCARD" : digitos.startsWith("34") || digitos.startsWith("37") ? "AMEX" : "ELO");
    }

    static boolean negado(JsonObject cartao) { return s(cartao, "numero").endsWith("0000"); }

    /** Pix "copia e cola" (EMV BR Code) for a charge, with its CRC16. */
    static String brCode(JsonObject recebedor, String txid, int centavos) {
        String payload = campo("00", "01") + campo("26", campo("00", "br.gov.bcb.pix") + campo("01", s(recebedor, "chave")))
                + campo("52", "0000") + campo("53", "986") + campo("54", reais(centavos)) + campo("58", "BR")
                + campo("59", s(recebedor, "nome")) + campo("60", s(recebedor, "cidade")) + campo("62", campo("05", txid)) + "6304";
        int crc = 0xFFFF;
        for (byte c : payload.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (c & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
            }
        }
        return payload + String.format("%04X", crc);
    }

    private static String campo(String id, String valor) { return id + String.format("%02d", valor.length()) + valor; }

    /** Check digit of a 44-digit NFC-e access key (mod 11, weights 2..9 from the right). */
    static boolean chaveValida(String chave) {
        int soma = 0;
        for (int k = 42, peso = 2; k >= 0; k--, peso = peso == 9 ? 2 : peso + 1) {
            soma += (chave.charAt(k) - '0') * peso;
        }
        int dv = 11 - soma % 11;
        return (dv >= 10 ? 0 : dv) == chave.charAt(43) - '0';
    }

    // ---- state ----

    /** The data and in-memory state of one provider. */
    static final class Provedor {
        final JsonObject cfg;
        final Map<String, JsonObject> tickets = new LinkedHashMap<>();
        final Map<String, JsonObject> promocoes = new LinkedHashMap<>();
        final Map<String, JsonObject> cuponsFiscais = new HashMap<>();
        final Map<String, String> usoCupons = new HashMap<>();
        final Map<String, JsonObject> cartoes = new HashMap<>();
        final Map<String, JsonObject> pix = new HashMap<>();
        final Map<String, List<JsonObject>> extratos = new HashMap<>();

        Provedor(JsonObject cfg, String chaveTicket, long inicio) {
            this.cfg = cfg;
            for (JsonElement e : cfg.getAsJsonArray("tickets")) {
                JsonObject t = e.getAsJsonObject();
                t.addProperty("entradaEm", inicio - i(t, "minutosAtras") * 60000L);
                tickets.put(s(t, chaveTicket), t);
            }
            for (JsonElement e : cfg.has("promocoes") ? cfg.getAsJsonArray("promocoes") : new JsonArray()) {
                JsonObject p = e.getAsJsonObject();
                if (p.has("diasValidade")) {
                    p.addProperty("validaAte", inicio + i(p, "diasValidade") * 86400000L);
                }
                promocoes.put(s(p, "idPromocao"), p);
            }
            for (JsonElement e : cfg.has("cuponsFiscais") ? cfg.getAsJsonArray("cuponsFiscais") : new JsonArray()) {
                JsonObject c = e.getAsJsonObject();
                c.addProperty("emitidoEm", inicio - i(c, "emitidoMinutosAtras") * 60000L);
                cuponsFiscais.put(s(c, "chave"), c);
            }
        }

        JsonObject tarifa() { return cfg.getAsJsonObject("tarifa"); }

        JsonObject ticket(String id) {
            JsonObject t = tickets.get(id);
            exigir(t != null, 404, null, "Ticket não encontrado.");
            return t;
        }

        List<JsonObject> extrato(String chave) { return extratos.computeIfAbsent(chave, k -> new ArrayList<>()); }

        JsonObject extratoJson(String chave) {
            JsonArray itens = new JsonArray();
            extrato(chave).forEach(itens::add);
            return obj("pagamentos", itens);
        }

        /** Minutes of stay: until now, or until the payment. */
        long minutos(JsonObject ticket) {
            JsonObject pagamento = ticket.getAsJsonObject("pagamento");
            return pagamento != null ? l(pagamento, "minutos") : (agora() - l(ticket, "entradaEm")) / 60000;
        }

        void quitar(JsonObject ticket) { ticket.add("pagamento", obj("minutos", minutos(ticket))); }

        boolean promocaoDaGaragem(JsonObject promocao, String garagem) {
            for (JsonElement g : promocao.getAsJsonArray("garagens")) {
                if (g.getAsString().equals(garagem)) {
                    return !promocao.has("validaAte") || l(promocao, "validaAte") > agora();
                }
            }
            return false;
        }

        JsonObject promocoesJson(String garagem, boolean wps) {
            JsonArray lista = new JsonArray();
            for (JsonObject p : promocoes.values()) {
                if (b(p, "publica", true) && promocaoDaGaragem(p, garagem)) {
                    lista.add(wps ? promocaoWps(p) : copiar(p, "idPromocao", "titulo", "descricao", "regulamento"));
                }
            }
            return obj("promocoes", lista);
        }

        /** Checks a fiscal receipt for a ticket; a valid one becomes the ticket's. Null = valid. */
        String validarCupom(String codigo, JsonObject ticket, String idTicket, double[] valor) {
            Matcher m = CHAVE_NFCE.matcher(codigo == null ? "" : codigo);
            if (!m.find() || !chaveValida(m.group())) {
                return "O código lido não é de um cupom fiscal.";
            }
            JsonObject cupom = cuponsFiscais.get(m.group());
            if (cupom == null) {
                return "Cupom fiscal não encontrado.";
            }
            valor[0] = d(cupom, "valor");
            String dono = usoCupons.get(m.group());
            if (dono != null && !dono.equals(idTicket)) {
                return "Cupom fiscal já utilizado em outro ticket.";
            }
            if (l(cupom, "emitidoEm") < l(ticket, "entradaEm")) {
                return "Cupom fiscal emitido antes da entrada no estacionamento.";
            }
            usoCupons.put(m.group(), idTicket);
            return null;
        }

        double somaCupons(String idTicket) {
            return usoCupons.entrySet().stream().filter(uso -> uso.getValue().equals(idTicket))
                    .mapToDouble(uso -> d(cuponsFiscais.get(uso.getKey()), "valor")).sum();
        }

        String guardarCartao(JsonObject cartao, String cliente) {
            String token = "CC" + hex(12);
            cartao.addProperty("cliente", cliente);
            cartoes.put(token, cartao);
            return token;
        }

        /** A new Pix charge of this provider, with its code and expiry. */
        JsonObject cobranca(String id, int centavos) {
            JsonObject c = obj("idTransacao", id, "codigoPix", brCode(cfg.getAsJsonObject("recebedor"), id, centavos),
                    "expiraEm", agora() + i(cfg, "validadePixMinutos") * 60000L);
            pix.put(id, c);
            return c;
        }

        JsonObject cobrancaPagavel(String id) {
            JsonObject c = pix.get(id);
            exigir(c != null, 404, null, "Cobrança Pix não encontrada.");
            exigir(!b(c, "paga", false), 409, null, "Cobrança Pix já paga.");
            return c;
        }
    }

    static JsonObject promocaoWps(JsonObject p) {
        JsonObject j = copiar(p, "idPromocao", "titulo", "descricao", "regulamento", "imagem", "cupom", "valorAlvo", "tipoDesconto");
        if (p.has("validaAte")) {
            j.addProperty("dataValidade", data(l(p, "validaAte")));
        }
        return j;
    }

    static JsonObject pixPublico(JsonObject c) {
        return obj("idTransacao", s(c, "idTransacao"), "codigoPix", s(c, "codigoPix"), "dataExpiracao", data(l(c, "expiraEm")));
    }

    /** Everything the server holds, and the handlers. */
    static final class Estado {
        final Provedor wps;
        final Provedor linkc;
        final Provedor nepos;
        final List<JsonObject> eventos = new ArrayList<>();
        final Map<String, String> consultaLinkc = new HashMap<>();
        final Map<String, JsonObject> pagamentosNepos = new LinkedHashMap<>();
        final Map<String, JsonObject> sessoesCartao = new HashMap<>();
        int sequencia = 1000;

        Estado(JsonObject dados) {
            long inicio = agora();
            wps = new Provedor(dados.getAsJsonObject("wps"), "codigo", inicio);
            linkc = new Provedor(dados.getAsJsonObject("linkc"), "numero", inicio);
            nepos = new Provedor(dados.getAsJsonObject("nepos"), "numero", inicio);
        }

        String novoId(String prefixo) { return prefixo + (++sequencia); }

        Resposta rotear(String rota, Map<String, String> q, JsonObject c, Map<String, String> form, String base) {
            switch (rota) {
                case "POST /wps/tickets/consulta": return json(200, wpsConsulta(c));
                case "POST /wps/pagamentos/cartao":
                case "POST /wps/pagamentos/cartao-salvo":
                case "POST /wps/pagamentos/isencao": return json(200, wpsPagamento(c, rota.substring(rota.lastIndexOf('/') + 1)));
                case "POST /wps/pix": return json(200, wpsPix(c));
                case "GET /wps/extrato": return json(200, wps.extratoJson(q.get("codigoCliente")));
                case "POST /linkc/tickets/consulta": return json(200, linkcConsulta(c));
                case "POST /linkc/pagamentos": return json(200, linkcPagamento(c));
                case "GET /linkc/extrato": return json(200, linkc.extratoJson(q.get("codigoCliente")));
                case "POST /nepos/pagamentos/cartao": return json(200, neposCartao(c));
                case "POST /nepos/pix": return json(200, neposPix(c));
                case "GET /nepos/pagamentos/verificar": return json(200, neposVerificar(q.get("numeroTicket"), q.get("idEstacionamento")));
                case "POST /nepos/cartoes": return json(200, neposSessaoCartao(c, base));
                case "POST /nepos/cartoes/validar": return json(200, neposValidarCartao(c));
                case "GET /nepos/cartoes/retorno": return html(200, "Cartão enviado", "<p>Cartão enviado ao parceiro. Voltando ao aplicativo...</p>");
                default:
                    break;
            }
            Matcher m = Pattern.compile("(GET|POST) /(wps|linkc|nepos)/(tickets|pagamentos|cartoes/pagina|pix|eventos)(?:/([^/]+))?(/promocoes|/pagar)?").matcher(rota);
            exigir(m.matches(), 404, null, "Endereço desconhecido: " + rota);
            String acao = m.group(1) + " " + m.group(2) + " " + m.group(3) + (m.group(5) != null ? m.group(5) : "");
            String id = m.group(4);
            switch (acao) {
                case "GET wps tickets/promocoes": return json(200, wps.promocoesJson(s(wps.ticket(id), "garagemId"), true));
                case "GET linkc tickets/promocoes": return json(200, linkc.promocoesJson(s(linkc.ticket(id), "codigoGaragem"), false));
                case "GET nepos tickets": return json(200, neposConsulta(id, q.get("idEstacionamento")));
                case "GET nepos pagamentos": return json(200, neposStatus(id));
                case "GET nepos cartoes/pagina":
                case "POST nepos cartoes/pagina": return neposPaginaCartao(id, form, base);
                case "POST wps pix/pagar": return json(200, wpsPagarPix(id));
                case "POST nepos pix/pagar": return json(200, neposPagarPix(id));
                default:
                    exigir(acao.startsWith("POST") && acao.endsWith(" eventos") && id == null, 404, null, "Endereço desconhecido: " + rota);
                    JsonObject evento = c.deepCopy();
                    evento.addProperty("provedor", m.group(2));
                    eventos.add(evento);
                    return json(201, obj("id", String.valueOf(eventos.size())));
            }
        }

        // ---- WPS ----

        /** The promotion a WPS request names, null for none; -1003 when it does not apply to the ticket. */
        JsonObject wpsPromocao(JsonObject ticket, int id) {
            if (id == 0) {
                return null;
            }
            JsonObject promocao = wps.promocoes.get(String.valueOf(id));
            exigir(promocao != null && wps.promocaoDaGaragem(promocao, s(ticket, "garagemId")), 422, -1003, "Promoção não disponível para este ticket.");
            return promocao;
        }

        /** A WPS ticket as the server answers it: amounts with the promotion, receipts, payment data. */
        JsonObject wpsVisao(JsonObject t, JsonObject promocao, JsonArray cupons) {
            long minutos = wps.minutos(t);
            int devido = tarifa(wps.tarifa(), minutos);
            boolean liberado = promocao != null;
            JsonObject r = obj("codigo", s(t, "codigo"), "placa", s(t, "placa"), "dataEntrada", data(l(t, "entradaEm")),
                    "tempoPermanencia", minutos, "permitePagamentoCartao", b(t, "permitePagamentoCartao", true),
                    "possuiPromocoes", wps.promocoesJson(s(t, "garagemId"), true).getAsJsonArray("promocoes").size() > 0,
                    "valor", devido, "cupons", cupons);
            if (promocao != null) {
                r.add("promocao", promocaoWps(promocao));
                if (b(promocao, "cupom", false)) {
                    double soma = wps.somaCupons(s(t, "codigo"));
                    liberado = soma >= d(promocao, "valorAlvo");
                    r.addProperty("mensagem", String.format(new Locale("pt", "BR"), "Notas fiscais válidas: R$ %.2f de R$ %.2f.", soma, d(promocao, "valorAlvo")));
                }
                devido = liberado ? comPromocao(promocao, wps.tarifa(), minutos) : devido;
            }
            JsonObject pagamento = t.getAsJsonObject("pagamento");
            if (pagamento != null) {
                devido = 0;
                copiar(pagamento, "dataPagamento", "dataTransacao", "codigoAutorizacao", "idPagamento", "dataLimiteSaida").entrySet()
                        .forEach(campo -> r.add(campo.getKey(), campo.getValue()));
            }
            r.addProperty("valorComPromocao", devido);
            r.addProperty("descontoLiberado", liberado);
            return r;
        }

        JsonObject wpsConsulta(JsonObject c) {
            JsonObject t = wps.ticket(s(c, "codigo"));
            JsonObject promocao = wpsPromocao(t, i(c, "idPromocao"));
            JsonArray cupons = null;
            if (c.has("cupons") && c.getAsJsonArray("cupons").size() > 0) {
                cupons = new JsonArray();
                for (JsonElement e : c.getAsJsonArray("cupons")) {
                    double[] valor = {0};
                    String erro = wps.validarCupom(e.getAsString(), t, s(t, "codigo"), valor);
                    cupons.add(obj("qrCode", e.getAsString(), "valido", erro == null, "valor", valor[0], "mensagemErro", erro == null ? "" : erro));
                }
            }
            return wpsVisao(t, promocao, cupons);
        }

        JsonObject wpsPagamento(JsonObject c, String meio) {
            JsonObject t = wps.ticket(s(c, "codigo"));
            exigir(!t.has("pagamento"), 409, 49, "Ticket já pago.");
            JsonObject promocao = wpsPromocao(t, i(c, "idPromocao"));
            JsonObject visao = wpsVisao(t, promocao, null);
            int devido = i(visao, "valorComPromocao");
            String cliente = s(c, "codigoCliente");
            String salvo = "";
            if (meio.equals("isencao")) {
                exigir(promocao != null && b(visao, "descontoLiberado", false), 422, null, "A isenção exige uma promoção ou cupom aplicado.");
                exigir(devido > 0 && devido < i(c, "valorMinimo"), 422, null, "O valor a pagar não permite isenção.");
                devido = 0;
            } else if (devido > 0) {
                exigir(b(t, "permitePagamentoCartao", true), 422, null, "Este ticket não aceita pagamento com cartão.");
                JsonObject cartao = meio.equals("cartao")
                        ? cartao(s(c, "numeroCartao"), s(c, "validade"), s(c, "codigoSeguranca"), s(c, "nomeTitular"))
                        : wps.cartoes.get(s(c, "cartaoCriptografado"));
                exigir(cartao != null && (meio.equals("cartao") || s(cartao, "cliente").equals(cliente)), 422, null, "Cartão salvo não encontrado.");
                exigir(meio.equals("cartao") || s(c, "token") != null && s(c, "token").matches("\\d{3,4}"), 422, null, "Código de segurança inválido.");
                exigir(!negado(cartao), 422, null, "Transação negada pela operadora do cartão.");
                if (meio.equals("cartao") && i(c, "salvarCartao") == 1) {
                    salvo = wps.guardarCartao(cartao, cliente);
                }
            }
            JsonObject pago = wpsQuitar(t, promocao, cliente, devido);
            pago.addProperty("mensagem", "Pagamento aprovado.");
            pago.addProperty("codigoTransacao", novoId("WTX"));
            pago.addProperty("cartaoCriptografado", salvo);
            return pago;
        }

        JsonObject wpsQuitar(JsonObject t, JsonObject promocao, String cliente, int valorPago) {
            long agora = agora();
            t.add("pagamento", obj("minutos", wps.minutos(t), "dataPagamento", data(agora), "dataTransacao", data(agora),
                    "codigoAutorizacao", autorizacao(), "idPagamento", ++sequencia,
                    "dataLimiteSaida", data(agora + i(wps.cfg, "toleranciaSaidaMinutos") * 60000L)));
            JsonObject visao = wpsVisao(t, promocao, null);
            JsonObject entrada = visao.deepCopy();
            entrada.addProperty("valorComPromocao", valorPago);
            wps.extrato(cliente).add(0, entrada);
            return visao;
        }

        JsonObject wpsPix(JsonObject c) {
            JsonObject t = wps.ticket(s(c, "codigo"));
            exigir(!t.has("pagamento"), 409, 49, "Ticket já pago.");
            int devido = i(wpsVisao(t, wpsPromocao(t, i(c, "idPromocao")), null), "valorComPromocao");
            exigir(devido > 0, 422, null, "Não há valor a pagar neste ticket.");
            JsonObject cobranca = wps.cobranca(novoId("PIX"), devido);
            cobranca.add("pedido", c.deepCopy());
            return pixPublico(cobranca);
        }

        JsonObject wpsPagarPix(String id) {
            JsonObject cobranca = wps.cobrancaPagavel(id);
            exigir(l(cobranca, "expiraEm") >= agora(), 422, null, "Cobrança Pix expirada.");
            JsonObject pedido = cobranca.getAsJsonObject("pedido");
            JsonObject t = wps.ticket(s(pedido, "codigo"));
            exigir(!t.has("pagamento"), 409, 49, "Ticket já pago.");
            JsonObject promocao = wps.promocoes.get(s(pedido, "idPromocao"));
            wpsQuitar(t, promocao, s(pedido, "codigoCliente"), i(wpsVisao(t, promocao, null), "valorComPromocao"));
            cobranca.addProperty("paga", true);
            return obj("idTransacao", id, "paga", true);
        }

        // ---- Linkc ----

        JsonObject linkcPromocaoAplicada(JsonObject t) { return t.has("promocaoAplicada") ? linkc.promocoes.get(s(t, "promocaoAplicada")) : null; }

        int linkcDevido(JsonObject t) {
            JsonObject promocao = linkcPromocaoAplicada(t);
            long minutos = linkc.minutos(t);
            return t.has("pagamento") ? 0 : promocao != null ? comPromocao(promocao, linkc.tarifa(), minutos) : tarifa(linkc.tarifa(), minutos);
        }

        JsonObject linkcConsulta(JsonObject c) {
            JsonObject t = linkc.ticket(s(c, "numero"));
            String placa = s(c, "placa");
            exigir(placa == null || placa.isEmpty() || placa.equalsIgnoreCase(s(t, "placa")), 422, null, "A placa não confere com a do ticket.");
            String garagem = s(t, "codigoGaragem");
            consultaLinkc.put(s(c, "codigoCliente") + "|" + garagem, s(t, "numero"));
            JsonArray cupons = null;
            if (!t.has("pagamento") && b(c, "removerDesconto", false)) {
                t.remove("promocaoAplicada");
            }
            if (!t.has("pagamento") && c.has("cupons")) {
                cupons = new JsonArray();
                for (JsonElement e : c.getAsJsonArray("cupons")) {
                    String codigo = e.isJsonNull() ? null : e.getAsString();
                    String erro = linkc.validarCupom(codigo, t, s(t, "numero"), new double[1]);
                    cupons.add(obj("codigo", codigo, "valido", erro == null, "mensagem", erro));
                }
                double soma = linkc.somaCupons(s(t, "numero"));
                for (JsonObject p : linkc.promocoes.values()) {
                    if (soma >= d(p, "minimoCupons") && linkc.promocaoDaGaragem(p, garagem)
                            && comPromocao(p, linkc.tarifa(), linkc.minutos(t)) < linkcDevido(t)) {
                        t.addProperty("promocaoAplicada", s(p, "idPromocao"));
                    }
                }
            }
            JsonObject promocao = linkcPromocaoAplicada(t);
            return obj("numero", s(t, "numero"), "placa", s(t, "placa"), "codigoGaragem", garagem,
                    "dataEntrada", data(l(t, "entradaEm")), "valor", reais(linkcDevido(t)), "tempoPermanencia", linkc.minutos(t),
                    "promocaoDisponivel", linkc.promocoesJson(garagem, false).getAsJsonArray("promocoes").size() > 0,
                    "descontoAplicado", promocao != null, "descontoDisponivel", promocao != null,
                    "promocao", promocao == null ? null : copiar(promocao, "idPromocao", "titulo", "descricao", "regulamento"),
                    "cupons", cupons);
        }

        JsonObject linkcPagamento(JsonObject c) {
            String cliente = s(c, "codigoCliente");
            String numero = consultaLinkc.get(cliente + "|" + s(c, "codigoGaragem"));
            exigir(numero != null, 404, null, "Nenhum ticket consultado neste estacionamento.");
            JsonObject t = linkc.ticket(numero);
            exigir(!t.has("pagamento"), 422, null, "Ticket já pago.");
            boolean salvo = s(c, "cartaoCriptografado") != null && !s(c, "cartaoCriptografado").isEmpty();
            JsonObject cartao;
            if (salvo) {
                cartao = linkc.cartoes.get(s(c, "cartaoCriptografado"));
                exigir(cartao != null && s(cartao, "cliente").equals(cliente), 401, null, "Cartão salvo não pertence a este cliente.");
                exigir(s(c, "codigoSegurancaCartao") != null && s(c, "codigoSegurancaCartao").matches("\\d{3,4}"), 400, null, "Código de segurança inválido.");
            } else {
                String validade = s(c, "dataValidadeCartao") == null ? null : s(c, "dataValidadeCartao").replace("/", "");
                cartao = cartao(s(c, "numeroCartao"), validade, s(c, "codigoSegurancaCartao"), s(c, "portadorCartao"));
                exigir(s(c, "portadorCartao") != null && !s(c, "portadorCartao").isEmpty(), 400, null, "Dados do cartão incompletos.");
            }
            JsonObject promocao = linkcPromocaoAplicada(t);
            exigir(promocao == null || !promocao.has("limiteUsos") || i(promocao, "usos") < i(promocao, "limiteUsos"), 412, null, "Promoção esgotada.");
            exigir(!s(cartao, "numero").endsWith("9999"), 502, null, "Operadora indisponível, tente novamente.");
            exigir(!negado(cartao), 422, null, "Transação negada pela operadora do cartão.");
            int valor = linkcDevido(t);
            linkc.quitar(t);
            if (promocao != null) {
                promocao.addProperty("usos", i(promocao, "usos") + 1);
            }
            JsonObject recibo = obj("idTransacao", novoId("LTX"), "dataPagamento", data(agora()), "valor", reais(valor),
                    "bandeira", s(cartao, "bandeira"), "codigoAutorizacao", autorizacao(),
                    "nomeEstacionamento", s(linkc.cfg.getAsJsonObject("garagens"), s(t, "codigoGaragem")), "documento", s(c, "documento"));
            linkc.extrato(cliente).add(0, recibo.deepCopy());
            recibo.addProperty("cartaoCriptografado", !salvo && b(c, "salvarCartao", false) ? linkc.guardarCartao(cartao, cliente) : "");
            return recibo;
        }

        // ---- Nepos ----

        JsonObject neposTicket(String numero, String idEstacionamento) {
            JsonObject t = nepos.ticket(numero);
            exigir(idEstacionamento == null || idEstacionamento.equals(s(t, "idEstacionamento")), 404, null, "Ticket não encontrado.");
            return t;
        }

        double neposDevido(JsonObject t) { return Math.max(0, tarifa(nepos.tarifa(), nepos.minutos(t)) / 100.0 - d(t, "desconto")); }

        JsonObject neposConsulta(String numero, String idEstacionamento) {
            JsonObject t = neposTicket(numero, idEstacionamento);
            boolean pago = t.has("pagamento");
            if (!pago) {
                t.addProperty("prazo", agora() + i(nepos.cfg, "prazoPagamentoMinutos") * 60000L);
            }
            return obj("numero", numero, "dataEntrada", data(l(t, "entradaEm")), "dataLimitePagamento", data(pago ? agora() : l(t, "prazo")),
                    "valor", pago ? 0 : tarifa(nepos.tarifa(), nepos.minutos(t)) / 100.0, "desconto", pago ? 0 : d(t, "desconto"));
        }

        /** The checks every Nepos payment goes through (paid: 12, deadline: 4, amount: 11); a new payment. */
        JsonObject neposNovoPagamento(JsonObject c, int tipo) {
            JsonObject t = neposTicket(s(c, "numeroTicket"), s(c, "idEstacionamento"));
            exigir(!t.has("pagamento"), 422, 12, "Ticket já pago.");
            exigir(t.has("prazo") && l(t, "prazo") >= agora(), 422, 4, "Prazo de pagamento expirado. Consulte o ticket novamente.");
            double valor = s(c, "valor") != null && s(c, "valor").matches("-?\\d+(\\.\\d+)?") ? Double.parseDouble(s(c, "valor")) : -1;
            exigir(Math.abs(valor - neposDevido(t)) <= 0.005, 422, 11, "Valor divergente do ticket.");
            JsonObject p = obj("id", novoId("NP"), "identificacaoIntegracao", "INT-" + hex(8), "codigoTransacao", novoId("NTX"),
                    "numeroTicket", s(t, "numero"), "valor", String.format(Locale.US, "%.2f", neposDevido(t)),
                    "dataEntrada", data(l(t, "entradaEm")), "tipoPagamento", tipo, "status", 1, "cliente", s(c, "codigoCliente"),
                    "agregador", s(nepos.cfg.getAsJsonObject("estacionamentos"), s(t, "idEstacionamento")));
            pagamentosNepos.put(s(p, "identificacaoIntegracao"), p);
            return p;
        }

        static JsonObject pagamentoPublico(JsonObject p) {
            return copiar(p, "id", "codigoTransacao", "numeroTicket", "dataPagamento", "valor", "dataEntrada", "dataSaida", "tipoPagamento", "status");
        }

        /** Moves a payment on: a card payment is decided once its delay passed, an unpaid Pix expires. */
        void processar(JsonObject p) {
            JsonObject t = nepos.tickets.get(s(p, "numeroTicket"));
            if (i(p, "status") != 1) {
                return;
            }
            if (p.has("processarEm") && l(p, "processarEm") <= agora()) {
                if (t.has("pagamento") || i(t, "recusa") != 0) {
                    p.addProperty("status", t.has("pagamento") ? 12 : i(t, "recusa"));
                } else {
                    quitarNepos(p, t);
                }
            } else if (p.has("pix") && l(nepos.pix.get(s(p, "pix")), "expiraEm") < agora()) {
                p.addProperty("status", 4);
            }
        }

        void quitarNepos(JsonObject p, JsonObject t) {
            long agora = agora();
            p.addProperty("status", 6);
            p.addProperty("dataPagamento", data(agora));
            p.addProperty("dataSaida", data(agora + i(nepos.cfg, "toleranciaSaidaMinutos") * 60000L));
            nepos.quitar(t);
        }

        /** Fails with the provider's code when the payment was refused. */
        static void exigirNaoRecusado(JsonObject p) {
            int status = i(p, "status");
            exigir(status == 1 || status == 6, 422, status, status < RECUSAS.length ? RECUSAS[status] : "Transação recusada.");
        }

        JsonObject neposCartao(JsonObject c) {
            JsonObject cartao = nepos.cartoes.get(s(c, "tokenCartao"));
            exigir(cartao != null && s(cartao, "cliente").equals(s(c, "codigoCliente")) && l(cartao, "validoEm") <= agora(), 401, null, "Cartão não reconhecido.");
            JsonObject p = neposNovoPagamento(c, 1);
            if (negado(cartao)) {
                p.addProperty("status", 7);
                exigirNaoRecusado(p);
            }
            p.addProperty("processarEm", agora() + i(nepos.cfg, "atrasoProcessamentoMs"));
            return obj("identificacaoIntegracao", s(p, "identificacaoIntegracao"), "pagamento", pagamentoPublico(p));
        }

        JsonObject neposPix(JsonObject c) {
            JsonObject p = neposNovoPagamento(c, 2);
            JsonObject cobranca = nepos.cobranca(novoId("PIX"), (int) Math.round(Double.parseDouble(s(p, "valor")) * 100));
            cobranca.addProperty("integracao", s(p, "identificacaoIntegracao"));
            p.addProperty("pix", s(cobranca, "idTransacao"));
            return obj("identificacaoIntegracao", s(p, "identificacaoIntegracao"), "transacao", pixPublico(cobranca));
        }

        JsonObject neposPagarPix(String id) {
            JsonObject cobranca = nepos.cobrancaPagavel(id);
            JsonObject p = pagamentosNepos.get(s(cobranca, "integracao"));
            JsonObject t = nepos.tickets.get(s(p, "numeroTicket"));
            processar(p);
            if (i(p, "status") == 1 && t.has("pagamento")) {
                p.addProperty("status", 12);
            }
            exigirNaoRecusado(p);
            quitarNepos(p, t);
            cobranca.addProperty("paga", true);
            return obj("idTransacao", id, "paga", true);
        }

        JsonObject neposStatus(String integracao) {
            JsonObject p = pagamentosNepos.get(integracao);
            exigir(p != null, 404, null, "Pagamento não encontrado.");
            processar(p);
            exigirNaoRecusado(p);
            return pagamentoPublico(p);
        }

        JsonObject neposVerificar(String numero, String idEstacionamento) {
            JsonObject t = neposTicket(numero, idEstacionamento);
            JsonObject ultimo = null;
            for (JsonObject p : pagamentosNepos.values()) {
                ultimo = s(p, "numeroTicket").equals(s(t, "numero")) ? p : ultimo;
            }
            if (ultimo == null) {
                return obj("pagamento", obj("numeroTicket", numero, "codigoTransacao", ""));
            }
            processar(ultimo);
            return obj("identificacaoIntegracao", s(ultimo, "identificacaoIntegracao"), "pagamento", pagamentoPublico(ultimo));
        }

        JsonObject neposSessaoCartao(JsonObject c, String base) {
            String sessao = hex(10);
            sessoesCartao.put(sessao, c.deepCopy());
            return obj("url", base + "/nepos/cartoes/pagina/" + sessao);
        }

        /** The partner's card page: the form, and its submission, which tokenizes the card. */
        Resposta neposPaginaCartao(String sessao, Map<String, String> form, String base) {
            JsonObject dados = sessoesCartao.get(sessao);
            if (dados == null) {
                return html(404, "Sessão expirada", "<p>Solicite o cadastro do cartão novamente.</p>");
            }
            String erro = "";
            if (form != null) {
                try {
                    JsonObject cartao = cartao(form.get("numero"), form.getOrDefault("validade", "").replace("/", ""), form.get("cvv"), form.get("titular"));
                    String documento = form.getOrDefault("documento", "").replaceAll("\\D", "");
                    exigir(documento.length() == 11 || documento.length() == 14, 400, null, "Informe o CPF ou CNPJ do titular.");
                    String token = "TK" + hex(12);
                    cartao.addProperty("cliente", s(dados, "codigoCliente"));
                    cartao.addProperty("agregador", s(dados, "agregadorIdEstacionamento"));
                    cartao.addProperty("documento", documento);
                    cartao.addProperty("tokenizationId", "TZ" + hex(8));
                    cartao.addProperty("validoEm", agora() + i(nepos.cfg, "atrasoProcessamentoMs"));
                    nepos.cartoes.put(token, cartao);
                    sessoesCartao.remove(sessao);
                    Resposta r = new Resposta(302, null, null);
                    r.local = base + "/nepos/cartoes/retorno?token=" + token;
                    return r;
                } catch (Falha f) {
                    erro = "<p style=\"color:#b00020\">" + f.getMessage() + "</p>";
                }
            }
            return html(200, "Cadastro de cartão", erro + "<form method=\"post\">"
                    + "<p>Nome no cartão<br><input name=\"titular\"></p>"
                    + "<p>Número<br><input name=\"numero\" inputmode=\"numeric\"></p>"
                    + "<p>Validade (MM/AAAA)<br><input name=\"validade\"></p>"
                    + "<p>CVV<br><input name=\"cvv\" inputmode=\"numeric\"></p>"
                    + "<p>CPF/CNPJ do titular<br><input name=\"documento\" inputmode=\"numeric\"></p>"
                    + "<p><button type=\"submit\">Salvar cartão</button></p></form>");
        }

        JsonObject neposValidarCartao(JsonObject c) {
            JsonObject cartao = nepos.cartoes.get(s(c, "token"));
            exigir(cartao != null && s(cartao, "cliente").equals(s(c, "codigoCliente"))
                    && s(cartao, "agregador").equals(s(c, "agregadorIdEstacionamento")), 422, null, "Cartão não encontrado.");
            exigir(l(cartao, "validoEm") <= agora(), 409, null, "Cartão em validação.");
            String numero = s(cartao, "numero");
            exigir(!numero.endsWith("9999"), 422, null, "Cartão recusado pelo parceiro.");
            return obj("bandeira", s(cartao, "bandeira"), "cartaoMascarado", "**** " + numero.substring(numero.length() - 4),
                    "tokenizationId", s(cartao, "tokenizationId"), "documento", s(cartao, "documento"));
        }
    }
}

