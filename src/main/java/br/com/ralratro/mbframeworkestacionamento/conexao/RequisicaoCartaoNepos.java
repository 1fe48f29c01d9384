package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the Nepos server for the partner's card-registration page of the client in the configured
 * parking. resultado is the page URL (String). The page ends by going to a ".../nepos/cartoes/retorno"
 * address whose "token" parameter is the saved card's token.
 */
public class RequisicaoCartaoNepos extends ConexaoRequest {

    private final String codigoCliente;

    public RequisicaoCartaoNepos(Context contexto, ConsultaListener listener, String codigoCliente) {
        super(contexto, listener);
        this.codigoCliente = codigoCliente;
    }

    @Override
    protected String getCaminho() {
        return "/nepos/cartoes";
    }

    @Override
    protected JSONObject montarCorpo() throws JSONException {
        JSONObject corpo = new JSONObject();
        corpo.put("codigoCliente", codigoCliente);
        corpo.put("idEstacionamento", framework().getMBGaragemNepos().getIdEstacionamento());
        corpo.put("agregadorIdEstacionamento", framework().getMBGaragemNepos().getAgregadorIdEstacionamento());
        return corpo;
    }

    @Override
    protected Object lerResultado(JSONObject json) {
        return ConversorJson.texto(json, "url");
    }
}
