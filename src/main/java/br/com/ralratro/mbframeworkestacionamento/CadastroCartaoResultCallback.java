package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import br.com.ralratro.mbframeworkestacionamento.util.CardUtils;

/**
 * Result of the Nepos card page (ExibirSiteNeposActivity): keeps the returned card token in the
 * client and garage card preferences and starts validating it (controlarTimer) until the saved card
 * can be shown. A cancelled registration changes nothing.
 */
public class CadastroCartaoResultCallback implements ActivityResultCallback<ActivityResult> {

    public final PagarTicketNeposActivity activity;

    public CadastroCartaoResultCallback(PagarTicketNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        if (result.getResultCode() != PagarTicketNeposActivity.RESULT_OK || result.getData() == null) {
            return;
        }
        String token = result.getData().getStringExtra("token");
        CardUtils.getPreferenciasNepos(activity).edit().putString("CARTAOTOKEN", token).commit();

        activity.progressDialog = new ProgressDialog(activity, R.style.MBAlertDialog);
        activity.progressDialog.setMessage(activity.getString(R.string.mb_carregando));
        activity.progressDialog.setIndeterminate(true);
        activity.progressDialog.setCancelable(false);
        activity.progressDialog.show();

        activity.tentativasValidacao = 0;
        activity.controlarTimer();
    }
}
