/*
 * Converts the providers' JSON answers into model objects and builds the shared body of WPS
 * requests. The low-level readers texto, data and lista sit under the rest: each model reader
 * reads its string fields with texto and its dates with data. Arrays are read with lista, which is
 * handed another reader as the Leitor for each element, so lerTicketWPS nests lerPromocaoWPS and
 * lerCupomFiscalWPS, and lerTicket nests lerPromocaoLinkc and lerCupomFiscal. The class keeps no
 * fields, so nothing is shared between the background threads that call it.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.CupomFiscal;
import br.com.ralratro.mbframeworkestacionamento.modelo.CupomFiscalWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.PagamentoNepos;
import br.com.ralratro.mbframeworkestacionamento.modelo.PromocaoEstacionamentoLinkc;
import br.com.ralratro.mbframeworkestacionamento.modelo.PromocaoEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.ReciboPagamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.Ticket;
import br.com.ralratro.mbframeworkestacionamento.modelo.TicketWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.TicketNepos;
import br.com.ralratro.mbframeworkestacionamento.util.DateFormatUtils;

/**
 * Turns the providers' JSON into the model objects, and a WPS ticket into the JSON its requests
 * send. Dates travel as "yyyy-MM-dd'T'HH:mm:ss" in the device's time zone; a missing text or date
 * reads as null.
 */
final class ConversorJson {

    /** Reads one element of a JSON list. */
    interface Leitor<T> {
        /**
         * Either exception propagates out of lista unchanged; when thrown under lerResultado, the
         * base request turns it into a failed answer with RESPOSTA_INVALIDA.
         */
        T ler(JSONObject json) throws JSONException, ParseException;
    }

    private ConversorJson() {
    }

    /**
     * isNull is true both for a missing key and for an explicit JSON null, so both read as null;
     * any other value is returned as text, so a number 5 reads as "5".
     */
    static String texto(JSONObject json, String campo) {
        return json.isNull(campo) ? null : json.optString(campo);
    }

    static Date data(JSONObject json, String campo) throws ParseException {
        String valor = texto(json, campo);
        // An empty string also reads as null, so "" and a missing date are treated alike.
        if (valor == null || valor.isEmpty()) {
            return null;
        }
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps parsing independent of the device language. Text in another format
        // throws ParseException, which fails the whole read.
        return new SimpleDateFormat(DateFormatUtils.FORMATO_SERVIDOR, Locale.US).parse(valor);
    }

    static <T> ArrayList<T> lista(JSONObject json, String campo, Leitor<T> leitor) throws JSONException, ParseException {
        ArrayList<T> lista = new ArrayList<>();
        // optJSONArray gives null for a missing key or a non-array value, so the result is an
        // empty list then, never null.
        JSONArray itens = json.optJSONArray(campo);
        if (itens != null) {
            for (int i = 0; i < itens.length(); i++) {
                // Order is kept; an element that is not an object, such as a bare string, makes
                // getJSONObject throw and aborts the whole list.
                lista.add(leitor.ler(itens.getJSONObject(i)));
            }
        }
        return lista;
    }

    /**
     * The ticket part every WPS request sends: code, client, garage and the promotion on the ticket
     * (0 when none).
     */
    static JSONObject corpoTicketWPS(MBFrameworkEstacionamento framework, TicketWPS ticket, String codigoCliente) throws JSONException {
        JSONObject corpo = new JSONObject();
        // ticket must not be null; its code and promotion are read directly.
        corpo.put("codigo", ticket.codigo);
        corpo.put("codigoCliente", codigoCliente);
        // The garage id comes from the framework's WPS configuration, not from the ticket.
        corpo.put("garagemId", framework.getMBGaragemWPS().getGaragemId());
        corpo.put("idPromocao", ticket.promocao != null ? ticket.promocao.getIdPromocao() : 0);
        return corpo;
    }

    static TicketWPS lerTicketWPS(JSONObject json) throws JSONException, ParseException {
        TicketWPS ticket = new TicketWPS();
        ticket.codigo = texto(json, "codigo");
        ticket.placa = texto(json, "placa");
        ticket.dataEntrada = data(json, "dataEntrada");
        // Missing numbers read as 0 and missing flags as false through the opt defaults.
        ticket.tempoPermanencia = json.optInt("tempoPermanencia");
        ticket.valor = json.optInt("valor");
        ticket.valorComPromocao = json.optInt("valorComPromocao");
        ticket.permitePagamentoCartao = json.optBoolean("permitePagamentoCartao");
        ticket.possuiPromocoes = json.optBoolean("possuiPromocoes");
        ticket.promocao = json.isNull("promocao") ? null : lerPromocaoWPS(json.getJSONObject("promocao"));
        // When cupons is missing or null, ticket.cupons keeps whatever TicketWPS starts with
        // instead of an empty list.
        if (!json.isNull("cupons")) {
            ticket.cupons = lista(json, "cupons", ConversorJson::lerCupomFiscalWPS);
        }
        ticket.descontoLiberado = json.optBoolean("descontoLiberado");
        ticket.mensagem = texto(json, "mensagem");
        // These two fields default to "" when absent, unlike the texto fields, which give null.
        ticket.cartaoCriptografado = json.optString("cartaoCriptografado", "");
        ticket.cartaoMascarado = json.optString("cartaoMascarado", "");
        ticket.dataLimiteSaida = data(json, "dataLimiteSaida");
        ticket.dataPagamento = data(json, "dataPagamento");
        ticket.dataTransacao = data(json, "dataTransacao");
        ticket.codigoAutorizacao = texto(json, "codigoAutorizacao");
        // A missing payment id reads as 0.
        ticket.idPagamento = json.optLong("idPagamento");
        return ticket;
    }

    static CupomFiscalWPS lerCupomFiscalWPS(JSONObject json) {
        CupomFiscalWPS cupom = new CupomFiscalWPS();
        cupom.qrCode = texto(json, "qrCode");
        cupom.valido = json.optBoolean("valido");
        // A missing value reads as 0.0, and a missing error message as "".
        cupom.valor = json.optDouble("valor", 0);
        cupom.mensagemErro = json.optString("mensagemErro", "");
        return cupom;
    }

    static PromocaoEstacionamentoWPS lerPromocaoWPS(JSONObject json) throws ParseException {
        // The arguments are positional and must stay in the constructor's order. valorAlvo is read
        // as a double and narrowed to float, and a missing tipoDesconto gives "". The only
        // exception comes from parsing dataValidade.
        return new PromocaoEstacionamentoWPS(
                json.optInt("idPromocao"),
                texto(json, "titulo"),
                texto(json, "descricao"),
                texto(json, "regulamento"),
                texto(json, "imagem"),
                data(json, "dataValidade"),
                json.optBoolean("cupom"),
                (float) json.optDouble("valorAlvo", 0),
                json.optString("tipoDesconto", ""));
    }

    static Ticket lerTicket(JSONObject json) throws JSONException, ParseException {
        Ticket ticket = new Ticket();
        ticket.numero = texto(json, "numero");
        ticket.placa = texto(json, "placa");
        ticket.codigoGaragem = texto(json, "codigoGaragem");
        // A Linkc ticket keeps its entry date and value as raw text, whereas the WPS reader parses
        // dates and reads integer amounts.
        ticket.dataEntrada = texto(json, "dataEntrada");
        ticket.valor = texto(json, "valor");
        ticket.tempoPermanencia = json.optInt("tempoPermanencia");
        ticket.promocaoDisponivel = json.optBoolean("promocaoDisponivel");
        ticket.descontoAplicado = json.optBoolean("descontoAplicado");
        ticket.descontoDisponivel = json.optBoolean("descontoDisponivel");
        ticket.promocao = json.isNull("promocao") ? null : lerPromocaoLinkc(json.getJSONObject("promocao"));
        if (!json.isNull("cupons")) {
            ticket.cupons = lista(json, "cupons", ConversorJson::lerCupomFiscal);
        }
        return ticket;
    }

    static CupomFiscal lerCupomFiscal(JSONObject json) {
        CupomFiscal cupom = new CupomFiscal();
        cupom.codigo = texto(json, "codigo");
        cupom.valido = json.optBoolean("valido");
        cupom.mensagem = texto(json, "mensagem");
        return cupom;
    }

    static PromocaoEstacionamentoLinkc lerPromocaoLinkc(JSONObject json) {
        return new PromocaoEstacionamentoLinkc(json.optInt("idPromocao"), texto(json, "titulo"),
                texto(json, "descricao"), texto(json, "regulamento"));
    }

    static ReciboPagamento lerRecibo(JSONObject json) {
        ReciboPagamento recibo = new ReciboPagamento();
        recibo.idTransacao = texto(json, "idTransacao");
        // Every receipt field stays text; nothing is parsed, so this reader never throws.
        recibo.dataPagamento = texto(json, "dataPagamento");
        recibo.valor = texto(json, "valor");
        recibo.bandeira = texto(json, "bandeira");
        recibo.codigoAutorizacao = texto(json, "codigoAutorizacao");
        recibo.nomeEstacionamento = texto(json, "nomeEstacionamento");
        recibo.cartaoCriptografado = json.optString("cartaoCriptografado", "");
        recibo.documento = texto(json, "documento");
        return recibo;
    }

    static TicketNepos lerTicketNepos(JSONObject json) {
        TicketNepos ticket = new TicketNepos();
        ticket.numero = texto(json, "numero");
        ticket.dataEntrada = texto(json, "dataEntrada");
        ticket.dataLimitePagamento = texto(json, "dataLimitePagamento");
        // Amounts are doubles defaulting to 0, while the dates stay as unparsed text.
        ticket.valor = json.optDouble("valor", 0);
        ticket.desconto = json.optDouble("desconto", 0);
        return ticket;
    }

    static PagamentoNepos lerPagamentoNepos(JSONObject json) {
        PagamentoNepos pagamento = new PagamentoNepos();
        pagamento.id = texto(json, "id");
        pagamento.codigoTransacao = texto(json, "codigoTransacao");
        pagamento.numeroTicket = texto(json, "numeroTicket");
        pagamento.dataPagamento = texto(json, "dataPagamento");
        pagamento.valor = texto(json, "valor");
        pagamento.dataEntrada = texto(json, "dataEntrada");
        pagamento.dataSaida = texto(json, "dataSaida");
        // A missing tipoPagamento or status reads as 0.
        pagamento.tipoPagamento = json.optInt("tipoPagamento");
        pagamento.status = json.optInt("status");
        return pagamento;
    }
}
