/*
 * Dialog click handler that runs the coupon validation again on whichever promotion screen it was
 * built with, choosing the call by that screen's concrete class.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * "Tentar novamente" after a failed coupon validation: sends the same coupons again.
 */
public class TentarNovamenteListener implements DialogInterface.OnClickListener {

    public final PromocaoEstacionamentoActivity activity;

    public TentarNovamenteListener(PromocaoEstacionamentoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The WPS subclass is checked first, and a screen of neither subclass makes the click do
        // nothing.
        if (activity instanceof PromocaoEstacionamentoWPSActivity) {
            ((PromocaoEstacionamentoWPSActivity) activity).validarCupom();
        } else if (activity instanceof PromocaoEstacionamentoLinkcActivity) {
            ((PromocaoEstacionamentoLinkcActivity) activity).validarCupomFiscal();
        }
    }
}
