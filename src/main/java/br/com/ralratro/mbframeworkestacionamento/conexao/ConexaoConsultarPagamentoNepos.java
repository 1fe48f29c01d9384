package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import org.json.JSONObject;

/**
 * Queries the state of a Nepos payment by its integration id. resultado is the PagamentoNepos
 * (status 6 once paid); a refused payment answers an error with the provider's code (4, 7, 9, 11,
 * 12).
 */
public class ConexaoConsultarPagamentoNepos extends ConexaoRequest {

    private final String identificacaoIntegracao;

    public ConexaoConsultarPagamentoNepos(Context contexto, ConsultaListener listener, String identificacaoIntegracao) {
        super(contexto, listener);
        this.identificacaoIntegracao = identificacaoIntegracao;
    }

    @Override
    protected String getCaminho() {
        return "/nepos/pagamentos/" + codificar(identificacaoIntegracao);
    }

    @Override
    protected Object lerResultado(JSONObject json) {
        return ConversorJson.lerPagamentoNepos(json);
    }
}
