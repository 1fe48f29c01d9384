package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * OK of the expired-ticket dialog: consults the ticket again to get its new amount and deadline.
 */
public class TicketExpiradoListener implements DialogInterface.OnClickListener {

    public final PagarTicketNeposActivity activity;

    public TicketExpiradoListener(PagarTicketNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.consultarTicket();
    }
}
