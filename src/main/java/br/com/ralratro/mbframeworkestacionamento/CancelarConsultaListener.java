package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * Cancel of the ticket consultation progress: stops the request so its result never arrives.
 */
public class CancelarConsultaListener implements DialogInterface.OnCancelListener {

    public final PagarTicketNeposActivity activity;

    public CancelarConsultaListener(PagarTicketNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.consultaTicket != null) {
            activity.consultaTicket.cancelar();
            activity.consultaTicket = null;
        }
    }
}
