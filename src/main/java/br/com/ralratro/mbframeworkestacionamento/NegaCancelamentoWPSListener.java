package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * "Não" of the WPS Pix leave confirmation: closes the dialog and stays on the Pix screen.
 */
public class NegaCancelamentoWPSListener implements DialogInterface.OnClickListener {

    public final PagarTicketPixWPSActivity activity;

    public NegaCancelamentoWPSListener(PagarTicketPixWPSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dialog.dismiss();
    }
}
