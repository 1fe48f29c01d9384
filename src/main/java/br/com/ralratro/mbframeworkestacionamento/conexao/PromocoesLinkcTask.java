package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;

/**
 * Lists the Linkc promotions offered for a ticket. resultado is an ArrayList of
 * PromocaoEstacionamentoLinkc, empty when there are none.
 */
public class PromocoesLinkcTask extends ConexaoRequest {

    private final String numero;

    public PromocoesLinkcTask(Context contexto, ConsultaListener listener, String numero) {
        super(contexto, listener);
        this.numero = numero;
    }

    @Override
    protected String getCaminho() {
        return "/linkc/tickets/" + codificar(numero) + "/promocoes";
    }

    @Override
    protected Object lerResultado(JSONObject json) throws JSONException, ParseException {
        return ConversorJson.lista(json, "promocoes", ConversorJson::lerPromocaoLinkc);
    }
}
