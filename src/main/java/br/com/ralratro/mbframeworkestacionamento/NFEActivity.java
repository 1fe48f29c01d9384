/*
 * Shows the "nfe" text passed in the intent on the invoice receipt screen and registers the screen
 * with both analytics helpers each time it resumes.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsHelper;
import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsUtil;

public class NFEActivity extends BaseActivity {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mb_recibo_nfe);

        setTituloActionBar(R.string.mb_actionbar_nfe);

        // XXX Captura os campos passados na chamada da activity
        Intent src = getIntent();
        if (src != null) {
            String nfe = src.getStringExtra("nfe");

            // XXX Atribui o valor aos componentes
            TextView nfe_txt = findViewById(R.id.nfe);
            // The caller must supply the "nfe" extra. Surrounding whitespace is trimmed before
            // display.
            nfe_txt.setText(nfe.trim());
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen records another view.
        AnalyticsHelper.registrarTela(this, getString(R.string.mb_ga_comprovante_estacionamento_nfe), null, null);
        AnalyticsUtil.registrarTela(this, getString(R.string.mb_fb_sw_comprovante_estacionamento_nfe_completa));
    }
}
