/*
 * Mirrors the Nepos screen for the WPS integration. It hosts EstacionamentoWPSFragment and may
 * open PagarTicketPixWPSActivity for a pending PixTransaction, with the result handled by
 * EstacionamentoWPSResultCallback.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import br.com.ralratro.mbframeworkestacionamento.modelo.PixTransaction;

public class EstacionamentoWPSActivity extends EstacionamentoActivity {

    public ActivityResultLauncher<Intent> resultLauncher;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Added only on first creation; after recreation the fragment manager restores the
        // existing fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.mb_estacionamento_container_frag, EstacionamentoWPSFragment.class, null)
                    .commit();
        }

        if (getIntent() != null && getIntent().getExtras() != null) {

            // Registration happens during onCreate, because registerForActivityResult must come
            // before the started state. It is skipped when the intent has no extras.
            resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new EstacionamentoWPSResultCallback(this));

            PixTransaction transacaoPix = getIntent().getExtras().getParcelable("transacao_pix");
            boolean abrirTransacaoPendente = getIntent().getExtras().getBoolean("abrirTransacaoPendente", false);

            // Only on first creation: on recreation the Pix screen was already opened once.
            if (abrirTransacaoPendente && transacaoPix != null && savedInstanceState == null) {
                Intent intent = new Intent(this, PagarTicketPixWPSActivity.class);
                // Copies all incoming extras, including transacao_pix and the flag, into the Pix
                // screen intent.
                intent.putExtras(getIntent());
                resultLauncher.launch(intent);
            }
        }
    }
}
