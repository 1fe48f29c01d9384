package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * OK of the invalid-promotion dialog (error -412): removes the discount and consults the ticket
 * again without it.
 */
public class ErroPromocaoOkListener implements DialogInterface.OnClickListener {

    public final PagarTicketLinkcActivity activity;

    public ErroPromocaoOkListener(PagarTicketLinkcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PagarTicketLinkcActivity.removerDesconto(activity);
    }
}
