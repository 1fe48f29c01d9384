package br.com.ralratro.mbframeworkestacionamento.util;

import android.content.Context;
import android.os.Bundle;

import br.com.ralratro.mbframeworkestacionamento.R;

/**
 * Builds an analytics event: its name and the parameters bundle, which starts with the category. The
 * com* methods add one parameter each and return the builder; AnalyticsUtil.registrarEvento sends it.
 * A null value is kept as a parameter with a null value.
 */
public class EventoBuilder {

    public final String nomeEvento;
    public Bundle parametros;

    private final Context context;

    /**
     * @param categoriaRes string resource of the event category
     */
    public EventoBuilder(int categoriaRes, Context context, String nomeEvento) {
        this.context = context;
        this.nomeEvento = nomeEvento;
        this.parametros = new Bundle();
        parametros.putString("categoria", context.getString(categoriaRes));
    }

    public EventoBuilder comTicket(String ticket) {
        parametros.putString("ticket", ticket);
        return this;
    }

    /**
     * Sent as the "sim" or "nao" text, like the other yes/no parameters.
     */
    public EventoBuilder comSucesso(boolean sucesso) {
        parametros.putString("sucesso", context.getString(sucesso ? R.string.mb_fb_sim : R.string.mb_fb_nao));
        return this;
    }

    public EventoBuilder comMensagemErro(String mensagemErro) {
        parametros.putString("mensagem_erro", mensagemErro);
        return this;
    }

    public EventoBuilder comPlaca(String placa) {
        parametros.putString("placa", placa);
        return this;
    }

    /**
     * @param usouPlaca "sim" or "nao": whether the plate came from the host app
     */
    public EventoBuilder comPlacaAutomatica(String usouPlaca) {
        parametros.putString("usou_placa", usouPlaca);
        return this;
    }

    public EventoBuilder comCupom(String idCupom) {
        parametros.putString("cupom_id", idCupom);
        return this;
    }

    /**
     * @param tipoItemRes string resource of the item type
     */
    public EventoBuilder comTipoItem(int tipoItemRes) {
        parametros.putString("item_tipo", context.getString(tipoItemRes));
        return this;
    }

    public EventoBuilder comPromocao(String idPromocao) {
        parametros.putString("promocao_id", idPromocao);
        return this;
    }

    public EventoBuilder comDesconto(String desconto) {
        parametros.putString("desconto", desconto);
        return this;
    }

    public EventoBuilder comBandeira(String bandeira) {
        parametros.putString("bandeira", bandeira);
        return this;
    }

    public EventoBuilder comDocumento(String documento) {
        parametros.putString("documento", documento);
        return this;
    }
}
