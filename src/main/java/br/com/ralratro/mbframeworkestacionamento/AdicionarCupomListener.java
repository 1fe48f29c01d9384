package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * "Adicionar novo cupom fiscal" of the Linkc coupon dialog: starts reading another coupon.
 */
public class AdicionarCupomListener implements DialogInterface.OnClickListener {

    public final PromocaoEstacionamentoLinkcActivity activity;

    public AdicionarCupomListener(PromocaoEstacionamentoLinkcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.solicitarNotaFiscal();
    }
}
