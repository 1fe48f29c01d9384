package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * "Não" of the leave-card-registration dialog: closes the dialog and the card page stays.
 */
public class CancelarCadastroCartaoNegativoListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
