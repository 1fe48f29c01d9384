package br.com.ralratro.mbframeworkestacionamento.componente;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.R;

/**
 * Shows the tariff of a Linkc ticket. With a discount, the screen shows the wrapper
 * wrapper_desconto_tarifa (label_desconto and the promotion title in textoDesconto) and calls
 * atualizarDesconto().
 */
public class ControleTarifaView extends LinearLayout {

    public TextView labelTarifa;
    public TextView textoTarifa;
    public TextView textoDesconto;

    public ControleTarifaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.mb_controle_tarifa, this);

        labelTarifa = findViewById(R.id.controle_tarifa_label);
        textoTarifa = findViewById(R.id.controle_tarifa_valor);
        textoDesconto = findViewById(R.id.controle_tarifa_desconto);
    }

    /**
     * The value shown is now the discounted one: the tariff label gives way to the discount
     * label. The screen shows the tariff label again on its next fill.
     */
    public void atualizarDesconto() {
        labelTarifa.setVisibility(View.GONE);
    }
}
