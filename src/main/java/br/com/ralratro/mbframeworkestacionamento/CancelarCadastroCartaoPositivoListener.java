/*
 * Dialog button handler that closes the card page activity it was given.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * "Sim" of the leave-card-registration dialog: abandons the registration with RESULT_CANCELED.
 */
public class CancelarCadastroCartaoPositivoListener implements DialogInterface.OnClickListener {

    public final ExibirSiteNeposActivity activity;

    public CancelarCadastroCartaoPositivoListener(ExibirSiteNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // No data intent is set, so a caller checking for RESULT_OK gets nothing.
        activity.setResult(ExibirSiteNeposActivity.RESULT_CANCELED);
        activity.finish();
    }
}
