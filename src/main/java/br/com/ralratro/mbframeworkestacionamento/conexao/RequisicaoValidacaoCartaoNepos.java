package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validates at the Nepos server the card token the registration page returned. While the partner
 * is still checking the card the answer is an error (-409); once accepted, bandeira ("VISA"),
 * cartaoMascarado ("**** 1234"), tokenizationId and the holder's documento are filled and
 * resultado is cartaoMascarado. A refused card gives -422 with the server's message.
 */
public class RequisicaoValidacaoCartaoNepos extends ConexaoRequest {

    public String bandeira;
    public String cartaoMascarado;
    public String tokenizationId;
    public String documento;

    private final String codigoCliente;
    private final String tokenCartao;

    public RequisicaoValidacaoCartaoNepos(Context contexto, ConsultaListener listener, String codigoCliente, String tokenCartao) {
        super(contexto, listener);
        this.codigoCliente = codigoCliente;
        this.tokenCartao = tokenCartao;
    }

    @Override
    protected String getCaminho() {
        return "/nepos/cartoes/validar";
    }

    @Override
    protected JSONObject montarCorpo() throws JSONException {
        JSONObject corpo = new JSONObject();
        corpo.put("codigoCliente", codigoCliente);
        corpo.put("agregadorIdEstacionamento", framework().getMBGaragemNepos().getAgregadorIdEstacionamento());
        corpo.put("token", tokenCartao);
        return corpo;
    }

    @Override
    protected Object lerResultado(JSONObject json) {
        bandeira = ConversorJson.texto(json, "bandeira");
        cartaoMascarado = ConversorJson.texto(json, "cartaoMascarado");
        tokenizationId = ConversorJson.texto(json, "tokenizationId");
        documento = ConversorJson.texto(json, "documento");
        return cartaoMascarado;
    }
}
