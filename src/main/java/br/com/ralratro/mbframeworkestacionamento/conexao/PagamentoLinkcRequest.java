package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Linkc card payment, either with the typed card or with the client's encrypted saved card and the
 * security code. The server charges the ticket this client last consulted in the garage.
 * resultado is a ReciboPagamento; its cartaoCriptografado is empty unless the card was saved.
 */
public class PagamentoLinkcRequest extends ConexaoRequest {

    public String codigoGaragem;
    public String numeroCartao;
    public String portadorCartao;
    /** Expiry as typed, "MM/yyyy". */
    public String dataValidadeCartao;
    public String codigoSegurancaCartao;
    public String bandeiraCartao;
    public boolean salvarCartao;
    public String documento;
    public String codigoCliente;
    public String cartaoCriptografado;

    public PagamentoLinkcRequest(Context contexto, ConsultaListener listener) {
        super(contexto, listener);
    }

    @Override
    protected String getCaminho() {
        return "/linkc/pagamentos";
    }

    @Override
    protected JSONObject montarCorpo() throws JSONException {
        JSONObject corpo = new JSONObject();
        corpo.put("codigoGaragem", codigoGaragem);
        corpo.put("numeroCartao", numeroCartao);
        corpo.put("portadorCartao", portadorCartao);
        corpo.put("dataValidadeCartao", dataValidadeCartao);
        corpo.put("codigoSegurancaCartao", codigoSegurancaCartao);
        corpo.put("bandeiraCartao", bandeiraCartao);
        corpo.put("salvarCartao", salvarCartao);
        corpo.put("documento", documento);
        corpo.put("codigoCliente", codigoCliente);
        corpo.put("cartaoCriptografado", cartaoCriptografado);
        return corpo;
    }

    @Override
    protected Object lerResultado(JSONObject json) {
        return ConversorJson.lerRecibo(json);
    }
}
