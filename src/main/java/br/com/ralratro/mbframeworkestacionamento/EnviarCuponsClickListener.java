package br.com.ralratro.mbframeworkestacionamento;

import android.view.View;

/**
 * Click on "enviar cupons" of a Linkc promotion: starts reading a fiscal coupon.
 */
public class EnviarCuponsClickListener implements View.OnClickListener {

    public final PromocaoEstacionamentoLinkcActivity activity;

    public EnviarCuponsClickListener(PromocaoEstacionamentoLinkcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.solicitarNotaFiscal();
    }
}
