package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * Cancel of the leave-card-registration dialog: like "Não", the registration goes on and the page
 * gets the focus back.
 */
public class CancelarCadastroCartaoCancelListener implements DialogInterface.OnCancelListener {

    public final ExibirSiteNeposActivity activity;

    public CancelarCadastroCartaoCancelListener(ExibirSiteNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.webView.requestFocus();
    }
}
