/*
 * Base for the Pix payment screens. It sets the shared layout and title and reads the
 * abrirTransacaoPendente flag, which is false when absent. Back and Up navigation are sent to the
 * subclass's confirmarCancelamento, and any dialog still showing is dismissed when the activity is
 * destroyed.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public abstract class PagarTicketPixActivity extends BaseActivity {

    public AlertDialog dialog;
    /**
     * Set from the intent in onCreate; subclasses use it to decide whether leaving needs
     * confirmation.
     */
    public boolean abrirTransacaoPendente;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mb_pagar_ticket_estacionamento_pix);
        setTituloActionBar(R.string.mb_actionbar_pagamento_pix);

        if (getIntent() != null)
            abrirTransacaoPendente = getIntent().getBooleanExtra("abrirTransacaoPendente", false);
    }

    @Override
    public final void onDestroy() {
        // Dismissing first keeps a visible dialog from outliving its activity window.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        confirmarCancelamento();
    }

    @Override
    public boolean onSupportNavigateUp() {
        confirmarCancelamento();
        return false;
    }

    public abstract void confirmarCancelamento();
}
