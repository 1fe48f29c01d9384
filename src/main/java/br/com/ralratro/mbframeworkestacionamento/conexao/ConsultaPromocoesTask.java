package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;

/**
 * Lists the WPS promotions offered for a ticket in the configured garage. resultado is an
 * ArrayList of PromocaoEstacionamentoWPS, empty when there are none.
 */
public class ConsultaPromocoesTask extends ConexaoRequest {

    private final String codigoTicket;

    public ConsultaPromocoesTask(Context contexto, ConsultaListener listener, String codigoTicket) {
        super(contexto, listener);
        this.codigoTicket = codigoTicket;
    }

    @Override
    protected String getCaminho() {
        return "/wps/tickets/" + codificar(codigoTicket) + "/promocoes?garagemId="
                + framework().getMBGaragemWPS().getGaragemId();
    }

    @Override
    protected Object lerResultado(JSONObject json) throws JSONException, ParseException {
        return ConversorJson.lista(json, "promocoes", ConversorJson::lerPromocaoWPS);
    }
}
