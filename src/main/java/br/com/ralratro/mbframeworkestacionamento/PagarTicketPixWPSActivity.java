/*
 * Hosts PagarTicketPixWPSFragment in the Pix container. The "transacao_pix" transaction and the
 * erroAoAplicarDesconto flag are read from the intent extras and passed to the fragment together.
 * For a pending transaction, back and Up return at once with RESULT_CANCELED, a null "recibo" and
 * the transaction. Otherwise they show the confirmation dialog wired to
 * ConfirmaCancelamentoWPSListener and NegaCancelamentoWPSListener. The dialog is kept in the
 * inherited field so the base onDestroy can dismiss it.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import br.com.ralratro.mbframeworkestacionamento.modelo.PixTransaction;

public class PagarTicketPixWPSActivity extends PagarTicketPixActivity {

    public PixTransaction transacaoPix;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // cria o fragmento que será exibido dentro desta activity
        Fragment fragment = new PagarTicketPixWPSFragment();

        if (getIntent() != null) {
            // Whenever an intent is present, its extras are expected to exist, because getExtras()
            // is dereferenced without a check.
            transacaoPix = getIntent().getExtras().getParcelable("transacao_pix");
            // Defaults to false when the caller did not set it.
            boolean erroAoAplicarDesconto = getIntent().getExtras().getBoolean("erroAoAplicarDesconto", false);
            if (transacaoPix != null) {
                Bundle dadosTransacao = new Bundle();
                dadosTransacao.putParcelable("transacao_pix", transacaoPix);
                dadosTransacao.putBoolean("erroAoAplicarDesconto", erroAoAplicarDesconto);
                // Arguments are set only when a transaction exists, so without one the discount
                // flag is not passed either.
                fragment.setArguments(dadosTransacao);
            }
        }

        // cria o fragmento dinamicamento
        getSupportFragmentManager()
                .beginTransaction()
                .setReorderingAllowed(true)
                .add(R.id.mb_estacionamento_pix_container_frag, fragment, null)
                .commit();
    }

    @Override
    public final void onBackPressed() {
        if (abrirTransacaoPendente) {
            Intent i = new Intent();
            // The result holds a "recibo" key with a null value next to the transaction, so the
            // caller reads no receipt.
            i.putExtra("recibo", (Parcelable) null);
            i.putExtra("transacao_pix", transacaoPix);
            setResult(RESULT_CANCELED, i);
            finish();
        } else {
            confirmarCancelamento();
        }
    }

    @Override
    public final boolean onSupportNavigateUp() {
        if (abrirTransacaoPendente) {
            Intent i = new Intent();
            i.putExtra("recibo", (Parcelable) null);
            i.putExtra("transacao_pix", transacaoPix);
            setResult(RESULT_CANCELED, i);
            finish();
        } else {
            confirmarCancelamento();
        }
        // Returns false on both branches, the same as onBackPressed.
        return false;
    }

    @Override
    public final void confirmarCancelamento() {
        // Uses the generic message and the WPS listeners. The dialog is non-cancelable and is
        // stored so onDestroy can close it.
        dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.mb_titulo_aviso_pagamento_nao_confirmado)
                .setMessage(R.string.mb_aviso_pagamento_nao_confirmado)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_sim, new ConfirmaCancelamentoWPSListener(this))
                .setNegativeButton(R.string.mb_nao, new NegaCancelamentoWPSListener(this))
                .create();
        dialog.show();
    }
}
