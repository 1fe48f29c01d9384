package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;

import br.com.ralratro.mbframeworkestacionamento.modelo.PixTransaction;
import br.com.ralratro.mbframeworkestacionamento.modelo.TicketWPS;

/**
 * Asks for a WPS Pix charge of the amount due on a ticket, with the optional payer document.
 * resultado is a PixTransaction (transaction id, Pix code and expiry); its ticket is left for the
 * caller. codigoRetorno holds the provider's code of a refusal (49: ticket already paid).
 */
public class PixChargeRequest extends ConexaoRequest {

    public String documento;
    public int codigoRetorno;

    private final TicketWPS ticket;
    private final String codigoCliente;

    public PixChargeRequest(Context contexto, ConsultaListener listener, TicketWPS ticket, String codigoCliente) {
        super(contexto, listener);
        this.ticket = ticket;
        this.codigoCliente = codigoCliente;
    }

    @Override
    protected String getCaminho() {
        return "/wps/pix";
    }

    @Override
    protected JSONObject montarCorpo() throws JSONException {
        JSONObject corpo = ConversorJson.corpoTicketWPS(framework(), ticket, codigoCliente);
        corpo.put("documento", documento);
        return corpo;
    }

    @Override
    protected Object lerResultado(JSONObject json) throws ParseException {
        PixTransaction transacao = new PixTransaction();
        transacao.idTransacao = ConversorJson.texto(json, "idTransacao");
        transacao.codigoPix = ConversorJson.texto(json, "codigoPix");
        transacao.dataExpiracao = ConversorJson.data(json, "dataExpiracao");
        return transacao;
    }

    @Override
    protected void lerErro(JSONObject json) {
        codigoRetorno = json.optInt("codigo", 0);
    }
}
