package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nepos payment with the card saved at the partner, identified by its token. The server accepts
 * the payment and processes it afterwards: resultado is the PagamentoNepos still in processing, and
 * identificacaoIntegracao is what ConexaoConsultarPagamentoNepos polls.
 */
public class CardPaymentRequest extends PagamentoNeposRequest {

    public String tokenCartao;

    public CardPaymentRequest(Context contexto, ConsultaListener listener) {
        super(contexto, listener);
    }

    @Override
    protected String getCaminho() {
        return "/nepos/pagamentos/cartao";
    }

    @Override
    protected JSONObject montarCorpo() throws JSONException {
        JSONObject corpo = super.montarCorpo();
        corpo.put("tokenCartao", tokenCartao);
        return corpo;
    }

    @Override
    protected Object lerResultado(JSONObject json) throws JSONException {
        identificacaoIntegracao = ConversorJson.texto(json, "identificacaoIntegracao");
        return ConversorJson.lerPagamentoNepos(json.getJSONObject("pagamento"));
    }
}
