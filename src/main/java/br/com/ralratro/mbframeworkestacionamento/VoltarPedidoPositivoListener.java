/*
 * Positive button of the dialog that asks whether to leave an order confirmation; it ends the
 * screen for whoever started it.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * "Sim" of the leave-order dialog: stops polling and leaves the confirmation with RESULT_CANCELED.
 */
public class VoltarPedidoPositivoListener implements DialogInterface.OnClickListener {

    public final ConfirmarPedidoNeposActivity activity;

    public VoltarPedidoPositivoListener(ConfirmarPedidoNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The timer is null when no poll was scheduled; cancelling it stops the pending interval
        // from starting another query.
        if (activity.timer != null) {
            activity.timer.cancel();
        }
        activity.setResult(ConfirmarPedidoNeposActivity.RESULT_CANCELED);
        activity.finish();
    }
}
