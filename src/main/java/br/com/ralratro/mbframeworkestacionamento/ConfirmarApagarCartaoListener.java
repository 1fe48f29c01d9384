package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsHelper;
import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsUtil;
import br.com.ralratro.mbframeworkestacionamento.util.CardUtils;

/**
 * "Sim" of the delete-card confirmation: clears the Nepos saved card of this client and garage and
 * redraws the screen, which then offers card registration.
 */
public class ConfirmarApagarCartaoListener implements DialogInterface.OnClickListener {

    public final PagarTicketNeposActivity activity;

    public ConfirmarApagarCartaoListener(PagarTicketNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Same file carregarDadosCartao reads.
        CardUtils.getPreferenciasNepos(activity).edit().clear().commit();

        AnalyticsUtil.registrarEvento(activity, AnalyticsUtil.criarEventoRemoverItem(activity, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_cartao_de_credito));
        AnalyticsHelper.registrarEvento(activity, activity.getString(R.string.mb_ga_pagar_estacionamento), activity.getString(R.string.mb_ga_cartao_credito_estacionamento_apagado), "" + activity.ticket.numero);

        activity.atualizarTela();
    }
}
