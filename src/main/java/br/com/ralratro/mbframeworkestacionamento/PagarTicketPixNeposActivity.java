/*
 * Hosts PagarTicketPixNeposFragment in the Pix container. When the intent carries a
 * "transacao_pix" parcelable, it is passed to the fragment as arguments. If the screen was opened
 * for a pending transaction, back and Up finish at once with RESULT_CANCELED and return that
 * transaction. Otherwise they ask for confirmation in a non-cancelable dialog whose yes and no
 * buttons go to ConfirmaCancelamentoListener and NegaCancelamentoListener. The dialog lives in the
 * inherited field, so the base onDestroy dismisses it.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import br.com.ralratro.mbframeworkestacionamento.modelo.TransacaoPixNepos;

public class PagarTicketPixNeposActivity extends PagarTicketPixActivity {

    public TransacaoPixNepos transacaoPix;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fragment fragment = new PagarTicketPixNeposFragment();

        // Each link of the chain is checked. Without the extra, the fragment gets no arguments and
        // transacaoPix stays null.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getParcelable("transacao_pix") != null) {
            transacaoPix = getIntent().getExtras().getParcelable("transacao_pix");
            Bundle dadosTransacao = new Bundle();
            dadosTransacao.putParcelable("transacao_pix", transacaoPix);
            fragment.setArguments(dadosTransacao);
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
        // For a pending transaction, no confirmation is asked: the transaction, possibly null,
        // goes back to the caller with RESULT_CANCELED.
        if (abrirTransacaoPendente) {
            Intent i = new Intent();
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
            i.putExtra("transacao_pix", transacaoPix);
            setResult(RESULT_CANCELED, i);
            finish();
        } else {
            confirmarCancelamento();
        }
        // Returns false on both branches; leaving is handled above.
        return false;
    }

    @Override
    public final void confirmarCancelamento() {
        // Because the dialog cannot be cancelled, the user must answer yes or no. Storing it lets
        // the base onDestroy dismiss it.
        dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.mb_titulo_aviso_pagamento_nao_confirmado)
                .setMessage(R.string.mb_aviso_pagamento_nao_confirmado_nepos)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_sim, new ConfirmaCancelamentoListener(this))
                .setNegativeButton(R.string.mb_nao, new NegaCancelamentoListener(this))
                .create();
        dialog.show();
    }
}
