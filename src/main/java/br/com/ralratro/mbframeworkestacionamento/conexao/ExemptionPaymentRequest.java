package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import br.com.ralratro.mbframeworkestacionamento.modelo.TicketWPS;

/**
 * WPS payment without card data, for the minimum-payment exemption: a ticket with a promotion whose
 * amount due is below the configured minimum is closed without a charge. Sends that minimum with
 * the ticket. resultado is a TicketWPS, as for CardPaymentWPSRequest.
 */
public class ExemptionPaymentRequest extends CardPaymentWPSRequest {

    public ExemptionPaymentRequest(Context contexto, ConsultaListener listener, TicketWPS ticket, String codigoCliente) {
        super(contexto, listener, ticket, codigoCliente, null);
    }

    @Override
    protected String getCaminho() {
        return "/wps/pagamentos/isencao";
    }

    @Override
    protected JSONObject montarCorpo() throws JSONException {
        JSONObject corpo = ConversorJson.corpoTicketWPS(framework(), ticket, codigoCliente);
        corpo.put("valorMinimo", framework().getValorMinimoPagamentoComPromoWPS());
        return corpo;
    }
}
