package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;

import br.com.ralratro.mbframeworkestacionamento.modelo.TicketWPS;

/**
 * WPS payment of a ticket with the card typed in the form. resultado is a TicketWPS with the payment
 * data (message, payment date, exit limit, authorization code and, when the card was saved, the
 * encrypted card). The saved-card and exemption payments extend it, so they share codigoTransacao
 * and codigoRetorno (the provider's code of a refusal, for example 49 for a ticket already paid).
 */
public class CardPaymentWPSRequest extends ConexaoRequest {

    public String numeroCartao;
    /** Expiry as "MMyyyy". */
    public String validade;
    public String documentoTitular;
    public String codigoSeguranca;
    /** 1 asks the server to keep the card, 0 not. */
    public int salvarCartao;
    public String bandeira;

    public String codigoTransacao;
    public int codigoRetorno;

    protected final TicketWPS ticket;
    protected final String codigoCliente;
    protected final String nomeTitular;

    public CardPaymentWPSRequest(Context contexto, ConsultaListener listener, TicketWPS ticket, String codigoCliente, String nomeTitular) {
        super(contexto, listener);
        this.ticket = ticket;
        this.codigoCliente = codigoCliente;
        this.nomeTitular = nomeTitular;
    }

    public String getCodigoTransacao() {
        return codigoTransacao;
    }

    @Override
    protected String getCaminho() {
        return "/wps/pagamentos/cartao";
    }

    @Override
    protected JSONObject montarCorpo() throws JSONException {
        JSONObject corpo = ConversorJson.corpoTicketWPS(framework(), ticket, codigoCliente);
        corpo.put("nomeTitular", nomeTitular);
        corpo.put("numeroCartao", numeroCartao);
        corpo.put("validade", validade);
        corpo.put("documentoTitular", documentoTitular);
        corpo.put("codigoSeguranca", codigoSeguranca);
        corpo.put("salvarCartao", salvarCartao);
        corpo.put("bandeira", bandeira);
        return corpo;
    }

    @Override
    protected Object lerResultado(JSONObject json) throws JSONException, ParseException {
        codigoTransacao = ConversorJson.texto(json, "codigoTransacao");
        return ConversorJson.lerTicketWPS(json);
    }

    @Override
    protected void lerErro(JSONObject json) {
        codigoRetorno = json.optInt("codigo", 0);
    }
}
