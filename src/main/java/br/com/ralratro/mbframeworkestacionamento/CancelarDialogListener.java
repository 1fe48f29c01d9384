package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * "Cancelar" of the Linkc coupon dialog (closes it) and cancel of the WPS coupon validation
 * progress (stops the validation and drops the coupon it was checking).
 */
public class CancelarDialogListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    public final PromocaoEstacionamentoActivity activity;

    public CancelarDialogListener(PromocaoEstacionamentoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity instanceof PromocaoEstacionamentoWPSActivity) {
            PromocaoEstacionamentoWPSActivity wps = (PromocaoEstacionamentoWPSActivity) activity;
            if (wps.validacaoTask != null) {
                wps.validacaoTask.cancelar();
                wps.validacaoTask = null;
            }
        }
        CancelarEnvioListener.cancelarEnvio(activity);
    }
}
