package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * "Não" of the delete-card confirmation: closes the dialog and keeps the saved card.
 */
public class CancelarApagarCartaoListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
