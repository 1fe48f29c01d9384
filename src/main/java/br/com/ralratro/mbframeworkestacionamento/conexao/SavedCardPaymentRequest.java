package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import br.com.ralratro.mbframeworkestacionamento.modelo.TicketWPS;

/**
 * WPS payment with the card saved for the client: sends the ticket's encrypted card with its brand,
 * the code typed in the security-code dialog (token) and the form's security code. resultado is a
 * TicketWPS, as for CardPaymentWPSRequest.
 */
public class SavedCardPaymentRequest extends CardPaymentWPSRequest {

    private final String token;

    public SavedCardPaymentRequest(Context contexto, ConsultaListener listener, TicketWPS ticket, String bandeira, String token,
                             String codigoCliente, String codigoSeguranca, String nomeTitular) {
        super(contexto, listener, ticket, codigoCliente, nomeTitular);
        this.bandeira = bandeira;
        this.token = token;
        this.codigoSeguranca = codigoSeguranca;
    }

    @Override
    protected String getCaminho() {
        return "/wps/pagamentos/cartao-salvo";
    }

    @Override
    protected JSONObject montarCorpo() throws JSONException {
        JSONObject corpo = ConversorJson.corpoTicketWPS(framework(), ticket, codigoCliente);
        corpo.put("cartaoCriptografado", ticket.cartaoCriptografado);
        corpo.put("bandeira", bandeira);
        corpo.put("token", token);
        corpo.put("codigoSeguranca", codigoSeguranca);
        corpo.put("nomeTitular", nomeTitular);
        return corpo;
    }
}
