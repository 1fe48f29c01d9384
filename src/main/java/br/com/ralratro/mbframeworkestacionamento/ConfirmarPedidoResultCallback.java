package br.com.ralratro.mbframeworkestacionamento;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * Result of ConfirmarPedidoNeposActivity: a confirmed payment (RESULT_OK, the receipt is already
 * open) closes the payment screen; otherwise the ticket is consulted again to show where it stands.
 */
public class ConfirmarPedidoResultCallback implements ActivityResultCallback<ActivityResult> {

    public final PagarTicketNeposActivity activity;

    public ConfirmarPedidoResultCallback(PagarTicketNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        if (result.getResultCode() == PagarTicketNeposActivity.RESULT_OK) {
            activity.setResult(PagarTicketNeposActivity.RESULT_OK);
            activity.finish();
        } else {
            activity.consultarTicket();
        }
    }
}
