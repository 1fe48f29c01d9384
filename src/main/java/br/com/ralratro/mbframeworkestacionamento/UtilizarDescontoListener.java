package br.com.ralratro.mbframeworkestacionamento;

import android.view.View;

/**
 * Click on "utilizar desconto" of a WPS promotion without receipts: validates the promotion on the
 * ticket, which returns it to the payment screen once the discount is released.
 */
public class UtilizarDescontoListener implements View.OnClickListener {

    public final PromocaoEstacionamentoWPSActivity activity;

    public UtilizarDescontoListener(PromocaoEstacionamentoWPSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.validarCupom();
    }
}
