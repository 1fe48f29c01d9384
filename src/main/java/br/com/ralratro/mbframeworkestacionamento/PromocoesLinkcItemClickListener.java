package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;

/**
 * Click on a Linkc promotion row: opens the promotion with the ticket for request 101, whose OK
 * result the list passes back to the payment screen.
 */
public class PromocoesLinkcItemClickListener implements AdapterView.OnItemClickListener {

    public final ListarPromocoesEstacionamentoLinkcActivity activity;

    public PromocoesLinkcItemClickListener(ListarPromocoesEstacionamentoLinkcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(activity, PromocaoEstacionamentoLinkcActivity.class);
        intent.putExtra("promocaoEstacionamentoLinkc", (Parcelable) activity.promocoes.get(position));
        intent.putExtra("ticketLinkc", activity.ticket);
        activity.startActivityForResult(intent, 101);
    }
}
