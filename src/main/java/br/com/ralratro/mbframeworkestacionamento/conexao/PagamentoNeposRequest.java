package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the Nepos payment requests share: the ticket and amount they send, and what they read back,
 * the integration id that identifies the payment for later status queries and the provider's code
 * of a refusal (the inherited codigoErro: 4 expired, 7 denied, 9 cancelled, 11 amount differs, 12 already paid).
 */
public abstract class PagamentoNeposRequest extends ConexaoRequest {

    public String idEstacionamento;
    public String numeroTicket;
    /** Amount in reais as text, for example "12.5". */
    public String valor;
    public String documento;

    public String identificacaoIntegracao;

    public PagamentoNeposRequest(Context contexto, ConsultaListener listener) {
        super(contexto, listener);
    }

    @Override
    protected JSONObject montarCorpo() throws JSONException {
        JSONObject corpo = new JSONObject();
        corpo.put("idEstacionamento", idEstacionamento);
        corpo.put("numeroTicket", numeroTicket);
        corpo.put("valor", valor);
        corpo.put("documento", documento);
        corpo.put("codigoCliente", framework().getCodigoCliente());
        return corpo;
    }
}
