/*
 * Stops a running Linkc promotions request when its progress dialog is cancelled, by working
 * directly on the activity's shared promocoesTask field.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * Cancel of the Linkc promotions progress: stops the promotions request.
 */
public class PromocoesLinkcCancelListener implements DialogInterface.OnCancelListener {

    public final ListarPromocoesEstacionamentoLinkcActivity activity;

    public PromocoesLinkcCancelListener(ListarPromocoesEstacionamentoLinkcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The null check handles a cancel that comes after the request has ended, and clearing the
        // field afterwards makes a second cancel do nothing.
        if (activity.promocoesTask != null) {
            activity.promocoesTask.cancelar();
            activity.promocoesTask = null;
        }
    }
}
