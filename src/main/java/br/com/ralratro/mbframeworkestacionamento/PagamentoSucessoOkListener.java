package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * OK of the "ticket paid" dialog on the Linkc payment screen: the ticket is paid, so it closes.
 */
public class PagamentoSucessoOkListener implements DialogInterface.OnClickListener {

    public final PagarTicketLinkcActivity activity;

    public PagamentoSucessoOkListener(PagarTicketLinkcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
