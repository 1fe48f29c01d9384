package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;

import br.com.ralratro.mbframeworkestacionamento.modelo.CupomFiscalWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.TicketWPS;

/**
 * WPS ticket consultation. Sends the ticket code with the promotion on the ticket and every fiscal
 * receipt QR code collected in it; the server answers the ticket priced with that promotion and
 * each receipt checked. resultado is a TicketWPS. A promotion that does not apply gives -1003.
 */
public class TicketConsultRequest extends ConexaoRequest {

    private final TicketWPS ticket;
    private final String codigoCliente;

    public TicketConsultRequest(Context contexto, ConsultaListener listener, TicketWPS ticket, String codigoCliente) {
        super(contexto, listener);
        this.ticket = ticket;
        this.codigoCliente = codigoCliente;
    }

    @Override
    protected String getCaminho() {
        return "/wps/tickets/consulta";
    }

    @Override
    protected JSONObject montarCorpo() throws JSONException {
        JSONObject corpo = ConversorJson.corpoTicketWPS(framework(), ticket, codigoCliente);
        JSONArray cupons = new JSONArray();
        if (ticket.cupons != null) {
            for (CupomFiscalWPS cupom : ticket.cupons) {
                cupons.put(cupom.qrCode);
            }
        }
        corpo.put("cupons", cupons);
        return corpo;
    }

    @Override
    protected Object lerResultado(JSONObject json) throws JSONException, ParseException {
        return ConversorJson.lerTicketWPS(json);
    }
}
