package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * Cancel of a cancelable progress: stops the WPS promotions listing, or stops the Linkc fiscal
 * coupon validation and drops the coupon it was checking.
 */
public class ProgressCancelListener implements DialogInterface.OnCancelListener {

    public ListarPromocoesEstacionamentoWPSActivity listaWPS;
    public PromocaoEstacionamentoLinkcActivity promocaoLinkc;

    public ProgressCancelListener(ListarPromocoesEstacionamentoWPSActivity activity) {
        this.listaWPS = activity;
    }

    public ProgressCancelListener(PromocaoEstacionamentoLinkcActivity activity) {
        this.promocaoLinkc = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listaWPS != null && listaWPS.consultaTask != null) {
            listaWPS.consultaTask.cancelar();
            listaWPS.consultaTask = null;
        }
        if (promocaoLinkc != null) {
            if (promocaoLinkc.consultaTask != null) {
                promocaoLinkc.consultaTask.cancelar();
                promocaoLinkc.consultaTask = null;
            }
            CancelarEnvioListener.cancelarEnvio(promocaoLinkc);
        }
    }
}
