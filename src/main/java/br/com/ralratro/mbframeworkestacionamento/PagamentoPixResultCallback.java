package br.com.ralratro.mbframeworkestacionamento;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * Result of PagarTicketPixNeposActivity: paid (RESULT_OK) closes the payment screen; otherwise the
 * ticket is consulted again, since the Pix may have been paid after the user left.
 */
public class PagamentoPixResultCallback implements ActivityResultCallback<ActivityResult> {

    public final PagarTicketNeposActivity activity;

    public PagamentoPixResultCallback(PagarTicketNeposActivity activity) {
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
