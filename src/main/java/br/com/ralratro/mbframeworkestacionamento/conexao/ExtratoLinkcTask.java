/*
 * Fetches one client's Linkc payment statement. The two overrides give the base request its
 * address, built from the client code, and the conversion of the JSON answer into the result list.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;

/**
 * The client's Linkc payment statement. resultado is an ArrayList of ReciboPagamento, newest first.
 */
public class ExtratoLinkcTask extends ConexaoRequest {

    /**
     * Set once in the constructor and sent only in the query string, after passing through
     * codificar.
     */
    private final String codigoCliente;

    public ExtratoLinkcTask(Context contexto, ConsultaListener listener, String codigoCliente) {
        super(contexto, listener);
        this.codigoCliente = codigoCliente;
    }

    @Override
    protected String getCaminho() {
        return "/linkc/extrato?codigoCliente=" + codificar(codigoCliente);
    }

    @Override
    protected Object lerResultado(JSONObject json) throws JSONException, ParseException {
        // Each entry of the "pagamentos" array becomes a receipt through lerRecibo; conversion
        // errors leave as the declared exceptions.
        return ConversorJson.lista(json, "pagamentos", ConversorJson::lerRecibo);
    }
}
