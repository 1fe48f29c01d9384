package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * "Concluir e ativar desconto" of the WPS collected-receipts dialog: returns the ticket with the
 * released discount as "ticket" with RESULT_OK.
 */
public class AtivarDescontoListener implements DialogInterface.OnClickListener {

    public final PromocaoEstacionamentoWPSActivity activity;

    public AtivarDescontoListener(PromocaoEstacionamentoWPSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent i = new Intent();
        i.putExtra("ticket", activity.ticket);
        activity.setResult(PromocaoEstacionamentoWPSActivity.RESULT_OK, i);
        activity.finish();
    }
}
