package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import org.json.JSONObject;

/**
 * Nepos ticket consultation in the configured parking. resultado is a TicketNepos with its value,
 * discount, entry date and payment deadline; the deadline starts again at every consultation.
 */
public class TicketQueryRequest extends ConexaoRequest {

    private final String numeroTicket;

    public TicketQueryRequest(Context contexto, ConsultaListener listener, String numeroTicket) {
        super(contexto, listener);
        this.numeroTicket = numeroTicket;
    }

    @Override
    protected String getCaminho() {
        return "/nepos/tickets/" + codificar(numeroTicket) + "?idEstacionamento="
                + codificar(framework().getMBGaragemNepos().getIdEstacionamento());
    }

    @Override
    protected Object lerResultado(JSONObject json) {
        return ConversorJson.lerTicketNepos(json);
    }
}
