package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;

import br.com.ralratro.mbframeworkestacionamento.modelo.TransacaoPixNepos;

/**
 * Asks for a Nepos Pix charge of a ticket. resultado is a TransacaoPixNepos (transaction id, Pix
 * code and expiry; its ticket is left for the caller), and identificacaoIntegracao identifies the
 * payment for status queries.
 */
public class PixPaymentNeposRequest extends PagamentoNeposRequest {

    public PixPaymentNeposRequest(Context contexto, ConsultaListener listener) {
        super(contexto, listener);
    }

    @Override
    protected String getCaminho() {
        return "/nepos/pix";
    }

    @Override
    protected Object lerResultado(JSONObject json) throws JSONException, ParseException {
        identificacaoIntegracao = ConversorJson.texto(json, "identificacaoIntegracao");
        JSONObject dados = json.getJSONObject("transacao");
        TransacaoPixNepos transacao = new TransacaoPixNepos();
        transacao.idTransacao = ConversorJson.texto(dados, "idTransacao");
        transacao.codigoPix = ConversorJson.texto(dados, "codigoPix");
        transacao.dataExpiracao = ConversorJson.data(dados, "dataExpiracao");
        return transacao;
    }
}
