package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;

/**
 * The client's Nepos payments kept by the server for the configured aggregator. resultado is an
 * ArrayList of PagamentoNepos, newest first.
 */
public class ExtratoNeposTask extends ConexaoRequest {

    private final String codigoCliente;

    public ExtratoNeposTask(Context contexto, ConsultaListener listener, String codigoCliente) {
        super(contexto, listener);
        this.codigoCliente = codigoCliente;
    }

    @Override
    protected String getCaminho() {
        return "/nepos/extrato?codigoCliente=" + codificar(codigoCliente) + "&agregadorIdEstacionamento="
                + codificar(framework().getMBGaragemNepos().getAgregadorIdEstacionamento());
    }

    @Override
    protected Object lerResultado(JSONObject json) throws JSONException, ParseException {
        return ConversorJson.lista(json, "pagamentos", ConversorJson::lerPagamentoNepos);
    }
}
