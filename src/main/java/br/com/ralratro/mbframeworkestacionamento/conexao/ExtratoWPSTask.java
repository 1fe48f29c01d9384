/*
 * Fetches one client's WPS payment statement. The two overrides give the base request its address,
 * built from the client code, and the conversion of the JSON answer into a list of tickets.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;

/**
 * The client's WPS payment statement. resultado is an ArrayList of the paid TicketWPS, newest first.
 */
public class ExtratoWPSTask extends ConexaoRequest {

    /**
     * Set once in the constructor and used only in the query string, after passing through
     * codificar.
     */
    private final String codigoCliente;

    public ExtratoWPSTask(Context contexto, ConsultaListener listener, String codigoCliente) {
        super(contexto, listener);
        this.codigoCliente = codigoCliente;
    }

    @Override
    protected String getCaminho() {
        return "/wps/extrato?codigoCliente=" + codificar(codigoCliente);
    }

    @Override
    protected Object lerResultado(JSONObject json) throws JSONException, ParseException {
        // Each entry of the "pagamentos" array becomes a ticket through lerTicketWPS; conversion
        // errors leave as the declared exceptions.
        return ConversorJson.lista(json, "pagamentos", ConversorJson::lerTicketWPS);
    }
}
