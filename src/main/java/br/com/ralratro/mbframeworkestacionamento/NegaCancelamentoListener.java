package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * "Não" of the Nepos Pix leave confirmation: closes the dialog and stays on the Pix screen.
 */
public class NegaCancelamentoListener implements DialogInterface.OnClickListener {

    public final PagarTicketPixNeposActivity activity;

    public NegaCancelamentoListener(PagarTicketPixNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dialog.dismiss();
    }
}
