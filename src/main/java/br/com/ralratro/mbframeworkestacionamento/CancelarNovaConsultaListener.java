package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * Cancel of the progress of the re-query made after a card error: stops that request.
 */
public class CancelarNovaConsultaListener implements DialogInterface.OnCancelListener {

    public final PagarTicketNeposActivity activity;

    public CancelarNovaConsultaListener(PagarTicketNeposActivity activity) {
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
