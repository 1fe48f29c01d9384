package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * "Não" of the leave-order dialog: stays and checks the payment again, since a confirmation that
 * arrived while the dialog was open did not open the receipt.
 */
public class VoltarPedidoNegativoListener implements DialogInterface.OnClickListener {

    public final ConfirmarPedidoNeposActivity activity;

    public VoltarPedidoNegativoListener(ConfirmarPedidoNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.verificarPagamento();
    }
}
