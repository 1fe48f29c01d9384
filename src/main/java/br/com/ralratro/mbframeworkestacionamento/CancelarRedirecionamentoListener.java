package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * "Cancelar" of the partner redirection warning: closes the dialog without leaving the screen.
 */
public class CancelarRedirecionamentoListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
