package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * "Cancelar envio de notas" after a failed coupon validation: drops the coupon that was not
 * validated (always the last one) and goes back to the coupon dialog if coupons remain.
 */
public class CancelarEnvioListener implements DialogInterface.OnClickListener {

    public final PromocaoEstacionamentoActivity activity;

    public CancelarEnvioListener(PromocaoEstacionamentoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        cancelarEnvio(activity);
    }

    public static void cancelarEnvio(PromocaoEstacionamentoActivity activity) {
        if (activity instanceof PromocaoEstacionamentoWPSActivity) {
            PromocaoEstacionamentoWPSActivity wps = (PromocaoEstacionamentoWPSActivity) activity;
            if (wps.ticket.cupons != null && !wps.ticket.cupons.isEmpty()) {
                wps.ticket.cupons.remove(wps.ticket.cupons.size() - 1);
            }
        } else if (activity instanceof PromocaoEstacionamentoLinkcActivity) {
            PromocaoEstacionamentoLinkcActivity linkc = (PromocaoEstacionamentoLinkcActivity) activity;
            if (linkc.ticket.cupons != null && !linkc.ticket.cupons.isEmpty()) {
                linkc.ticket.cupons.remove(linkc.ticket.cupons.size() - 1);
            }
        }
        activity.exibirPromocao(null);
    }
}
