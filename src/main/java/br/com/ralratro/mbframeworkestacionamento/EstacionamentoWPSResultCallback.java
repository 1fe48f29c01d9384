package br.com.ralratro.mbframeworkestacionamento;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * Result of the pending WPS Pix reopened by EstacionamentoWPSActivity: passes it on to the host.
 * Paid (RESULT_OK) ends the flow like the payment screen does (coupon cleared, screen closed);
 * otherwise the transaction goes back in the result and the parking screen stays.
 */
public class EstacionamentoWPSResultCallback implements ActivityResultCallback<ActivityResult> {

    public final EstacionamentoWPSActivity activity;

    public EstacionamentoWPSResultCallback(EstacionamentoWPSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        activity.setResult(result.getResultCode(), result.getData());
        if (result.getResultCode() == EstacionamentoWPSActivity.RESULT_OK) {
            MBFrameworkEstacionamento.getInstance(activity).setCupomEstacionamentoWPSAplicado(null);
            activity.finish();
        }
    }
}
