package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * Cancel of the leave-order dialog: same as "Não", the screen stays and checks the payment again.
 */
public class VoltarPedidoCancelListener implements DialogInterface.OnCancelListener {

    public final ConfirmarPedidoNeposActivity activity;

    public VoltarPedidoCancelListener(ConfirmarPedidoNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.verificarPagamento();
    }
}
