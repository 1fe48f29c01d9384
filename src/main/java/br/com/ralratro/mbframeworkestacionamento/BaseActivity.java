package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Superclass of every screen of the framework: sets up the toolbar with its title and Up button,
 * switches list screens between content, empty list and no-internet states, fills the rows of the
 * receipt screens and shows the error dialog.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The error dialog last shown by mostrarErro.
     */
    public AlertDialog alertaErro;

    /**
     * Uses the layout's Toolbar (id toolbar) as the action bar, with the given title and the Up
     * button enabled.
     */
    public void setTituloActionBar(int titulo) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(titulo);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The Up button behaves as the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Hides the no-internet and empty-list layouts (where the screen has them) and shows the
     * content wrapper with the given id. With null, only the two state layouts are hidden.
     */
    public void exibirConteudo(Integer idWrapper) {
        findViewById(R.id.sem_internet_layout).setVisibility(View.GONE);
        findViewById(R.id.lista_vazia_layout).setVisibility(View.GONE);
        if (idWrapper != null) {
            findViewById(idWrapper).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the content wrapper with the given id and shows the empty-list layout, whose text the
     * screen sets in lista_vazia_texto.
     */
    public void exibirListaVazia(int idWrapper) {
        findViewById(idWrapper).setVisibility(View.GONE);
        findViewById(R.id.lista_vazia_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Shows the message in an error dialog with a single OK button.
     */
    public void mostrarErro(Activity activity, String mensagem) {
        alertaErro = new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.mb_erro)
                .setMessage(mensagem)
                .setPositiveButton(R.string.mb_ok, null)
                .show();
    }

    /**
     * Shows the value in its row, or hides the row when there is no value.
     */
    public void preencher(int idLinha, int idValor, String valor) {
        if (valor == null || valor.isEmpty()) {
            findViewById(idLinha).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(idValor)).setText(valor);
        }
    }
}
