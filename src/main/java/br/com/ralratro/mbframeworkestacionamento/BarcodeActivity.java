package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.barcode.BarcodeResult;

/**
 * Stand-in for the camera QR scanner, which this build does not include: the user types or pastes
 * the code instead. It shows the caller's "BarcodeMessage" and returns RESULT_OK with the code in
 * the "Barcode" extra (BarcodeResult), as the scanner would; the scanner's "AutoFocus", "UseFlash"
 * and "BarcodeFormat" extras are ignored. Leaving by back returns RESULT_CANCELED.
 */
public class BarcodeActivity extends BaseActivity {

    public EditText campoCodigo;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mb_barcode);
        setTituloActionBar(R.string.mb_actionbar_leitura_codigo);

        TextView mensagem = findViewById(R.id.barcode_mensagem);
        campoCodigo = findViewById(R.id.barcode_codigo);

        mensagem.setText(getIntent().getStringExtra("BarcodeMessage"));

        findViewById(R.id.barcode_bt_confirmar).setOnClickListener(this::confirmar);
    }

    /**
     * Returns the typed code. Surrounding blanks of a paste are dropped; an empty field returns
     * nothing and asks for the code.
     */
    public final void confirmar(View view) {
        String codigo = campoCodigo.getText().toString().trim();
        if (codigo.isEmpty()) {
            campoCodigo.setError(getString(R.string.mb_barcode_hint));
            return;
        }

        Intent resultado = new Intent();
        resultado.putExtra("Barcode", new BarcodeResult(codigo));
        setResult(RESULT_OK, resultado);
        finish();
    }
}
