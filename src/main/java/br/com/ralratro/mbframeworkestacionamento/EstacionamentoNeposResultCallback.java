package br.com.ralratro.mbframeworkestacionamento;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * Result of the pending Nepos Pix reopened by EstacionamentoNeposActivity: passes it on to the host.
 * Paid (RESULT_OK) closes the screen; otherwise the transaction goes back in the result and the
 * parking screen stays.
 */
public class EstacionamentoNeposResultCallback implements ActivityResultCallback<ActivityResult> {

    public final EstacionamentoNeposActivity activity;

    public EstacionamentoNeposResultCallback(EstacionamentoNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        activity.setResult(result.getResultCode(), result.getData());
        if (result.getResultCode() == EstacionamentoNeposActivity.RESULT_OK) {
            activity.finish();
        }
    }
}
