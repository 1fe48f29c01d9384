package br.com.ralratro.mbframeworkestacionamento;

import android.view.View;

/**
 * Click on "enviar cupons" of a WPS receipt promotion: starts reading a fiscal receipt.
 */
public class EnviarCuponsListener implements View.OnClickListener {

    public final PromocaoEstacionamentoWPSActivity activity;

    public EnviarCuponsListener(PromocaoEstacionamentoWPSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.solicitarNotaFiscal();
    }
}
