package br.com.ralratro.mbframeworkestacionamento.util;

import android.content.Context;
import android.os.Bundle;

/**
 * Sends analytics events and screen views to the host app's Firebase listener, and builds the events
 * the screens share. Nothing is sent while no listener is set.
 */
public final class AnalyticsUtil {

    private AnalyticsUtil() {
    }

    /**
     * Sent as a "screen_view" event with the screen name and the class of the calling screen.
     */
    public static void registrarTela(Context context, String tela) {
        Bundle parametros = new Bundle();
        parametros.putString("screen_name", tela);
        parametros.putString("screen_class", context.getClass().getSimpleName());
        AnalyticsHelper.enviar(context, "screen_view", parametros);
    }

    public static void registrarEvento(Context context, EventoBuilder evento) {
        AnalyticsHelper.enviar(context, evento.nomeEvento, evento.parametros);
    }

    /**
     * Result of a ticket payment.
     */
    public static EventoBuilder criarEventoTicket(Context context, int categoriaRes, boolean sucesso, String ticket) {
        return new EventoBuilder(categoriaRes, context, "pagar_estacionamento_concluido")
                .comSucesso(sucesso)
                .comTicket(ticket);
    }

    /**
     * Result of a ticket consultation.
     */
    public static EventoBuilder criarEventoResultadoConsulta(Context context, int categoriaRes, boolean sucesso, String ticket) {
        return new EventoBuilder(categoriaRes, context, "consultar_ticket_concluido")
                .comSucesso(sucesso)
                .comTicket(ticket);
    }

    /**
     * Result of a WPS ticket consultation, with the promotion, coupon and plate it ran with.
     */
    public static EventoBuilder criarEventoResultadoConsulta(int categoriaRes, Context context, String ticket, String idPromocao,
                                                             String idCupom, String placa, String usouPlaca, boolean sucesso) {
        return criarEventoResultadoConsulta(context, categoriaRes, sucesso, ticket)
                .comPromocao(idPromocao)
                .comCupom(idCupom)
                .comPlaca(placa)
                .comPlacaAutomatica(usouPlaca);
    }

    /**
     * Start of a ticket consultation.
     */
    public static EventoBuilder criarEventoConsultarTicket(Context context, String ticket, String usouPlaca, int categoriaRes) {
        return new EventoBuilder(categoriaRes, context, "consultar_ticket_iniciado")
                .comTicket(ticket)
                .comPlacaAutomatica(usouPlaca);
    }

    /**
     * Result of consulting a discount (promotion) for a ticket; pairs with "consultar_item_iniciado".
     */
    public static EventoBuilder criarEventoConsulta(int categoriaRes, int tipoItemRes, Context context, String ticket,
                                                    String idPromocao, boolean sucesso) {
        return new EventoBuilder(categoriaRes, context, "consultar_item_concluido")
                .comTipoItem(tipoItemRes)
                .comTicket(ticket)
                .comPromocao(idPromocao)
                .comSucesso(sucesso);
    }

    /**
     * Removal of an item (saved card, coupon or discount).
     */
    public static EventoBuilder criarEventoRemoverItem(Context context, int categoriaRes, int tipoItemRes) {
        return new EventoBuilder(categoriaRes, context, "remover_item")
                .comTipoItem(tipoItemRes);
    }
}
