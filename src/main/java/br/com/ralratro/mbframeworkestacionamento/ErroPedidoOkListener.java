package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * OK of the order error dialog: closes the confirmation screen (its result is already
 * RESULT_CANCELED).
 */
public class ErroPedidoOkListener implements DialogInterface.OnClickListener {

    public final ConfirmarPedidoNeposActivity activity;

    public ErroPedidoOkListener(ConfirmarPedidoNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
