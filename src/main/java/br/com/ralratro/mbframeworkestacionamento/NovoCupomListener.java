package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * "Adicionar novo cupom fiscal" of the WPS collected-receipts dialog: starts reading another one.
 */
public class NovoCupomListener implements DialogInterface.OnClickListener {

    public final PromocaoEstacionamentoWPSActivity activity;

    public NovoCupomListener(PromocaoEstacionamentoWPSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.solicitarNotaFiscal();
    }
}
