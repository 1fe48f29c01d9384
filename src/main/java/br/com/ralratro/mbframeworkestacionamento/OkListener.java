package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * OK of a promotion alert: acknowledges it and returns to the coupon dialog when coupons were
 * already collected (nothing else is shown otherwise).
 */
public class OkListener implements DialogInterface.OnClickListener {

    public final PromocaoEstacionamentoActivity activity;

    public OkListener(PromocaoEstacionamentoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.exibirPromocao(null);
    }
}
