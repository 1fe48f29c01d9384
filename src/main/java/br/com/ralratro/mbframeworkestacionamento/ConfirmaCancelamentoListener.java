package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * "Sim" of the Nepos Pix leave confirmation: returns the transaction with RESULT_CANCELED and closes.
 */
public class ConfirmaCancelamentoListener implements DialogInterface.OnClickListener {

    public final PagarTicketPixNeposActivity activity;

    public ConfirmaCancelamentoListener(PagarTicketPixNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Same result as leaving a reopened pending transaction.
        Intent i = new Intent();
        i.putExtra("transacao_pix", activity.transacaoPix);
        activity.setResult(PagarTicketPixNeposActivity.RESULT_CANCELED, i);
        activity.finish();
    }
}
