/*
 * Base for the parking screens: sets the shared layout and title, and on each resume invalidates
 * the options menu so it is rebuilt.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.os.Bundle;

public abstract class EstacionamentoActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mb_estacionamento);
        setTituloActionBar(R.string.mb_actionbar_estacionamento);
    }

    @Override
    public final void onResume() {
        super.onResume();
        supportInvalidateOptionsMenu();
    }
}
