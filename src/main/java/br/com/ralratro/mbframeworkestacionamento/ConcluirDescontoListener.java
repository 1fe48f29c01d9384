package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * "Concluir e ativar desconto" of the Linkc coupon dialog: returns the discounted ticket as
 * "ticketLinkc" with RESULT_OK.
 */
public class ConcluirDescontoListener implements DialogInterface.OnClickListener {

    public final PromocaoEstacionamentoLinkcActivity activity;

    public ConcluirDescontoListener(PromocaoEstacionamentoLinkcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent i = new Intent();
        i.putExtra("ticketLinkc", activity.ticket);
        activity.setResult(PromocaoEstacionamentoLinkcActivity.RESULT_OK, i);
        activity.finish();
    }
}
