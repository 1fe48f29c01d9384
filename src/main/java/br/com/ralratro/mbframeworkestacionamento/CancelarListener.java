package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * "Cancelar" of the WPS collected-receipts dialog: closes it; the receipts stay collected.
 */
public class CancelarListener implements DialogInterface.OnClickListener {

    public final PromocaoEstacionamentoWPSActivity activity;

    public CancelarListener(PromocaoEstacionamentoWPSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dialog.dismiss();
    }
}
