package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;

/**
 * Click on a WPS promotion row: opens the promotion with the ticket for request 101, whose OK
 * result the list passes back to the payment screen.
 */
public class PromocaoItemClickListener implements AdapterView.OnItemClickListener {

    public final ListarPromocoesEstacionamentoWPSActivity activity;

    public PromocaoItemClickListener(ListarPromocoesEstacionamentoWPSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(activity, PromocaoEstacionamentoWPSActivity.class);
        intent.putExtra("promocaoEstacionamentoWPS", (Parcelable) activity.promocoes.get(position));
        intent.putExtra("ticket", activity.ticket);
        activity.startActivityForResult(intent, 101);
    }
}
