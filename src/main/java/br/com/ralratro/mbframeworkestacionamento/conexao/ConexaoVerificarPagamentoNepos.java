package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up the last payment of a Nepos ticket to learn its integration id. resultado is that
 * PagamentoNepos; its codigoTransacao is empty when the ticket has no payment.
 */
public class ConexaoVerificarPagamentoNepos extends ConexaoRequest {

    public String identificacaoIntegracao;

    private final String numeroTicket;

    public ConexaoVerificarPagamentoNepos(Context contexto, ConsultaListener listener, String numeroTicket) {
        super(contexto, listener);
        this.numeroTicket = numeroTicket;
    }

    @Override
    protected String getCaminho() {
        return "/nepos/pagamentos/verificar?idEstacionamento="
                + codificar(framework().getMBGaragemNepos().getIdEstacionamento())
                + "&numeroTicket=" + codificar(numeroTicket);
    }

    @Override
    protected Object lerResultado(JSONObject json) throws JSONException {
        identificacaoIntegracao = ConversorJson.texto(json, "identificacaoIntegracao");
        return ConversorJson.lerPagamentoNepos(json.getJSONObject("pagamento"));
    }
}
