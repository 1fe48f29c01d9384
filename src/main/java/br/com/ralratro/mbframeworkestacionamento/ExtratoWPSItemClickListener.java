/*
 * Opens ComprovantePagamentoEstacionamentoActivity for the tapped WPS statement row, taking the
 * ticket from the activity's extratos list.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;

/**
 * Click on a WPS statement row: opens the payment receipt of that ticket.
 */
public class ExtratoWPSItemClickListener implements AdapterView.OnItemClickListener {

    public final ExtratoWPSActivity activity;

    public ExtratoWPSItemClickListener(ExtratoWPSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(activity, ComprovantePagamentoEstacionamentoActivity.class);
        // The position indexes extratos directly, so the list must keep the adapter's row order.
        // The cast to Parcelable picks the putExtra overload for "ticket".
        intent.putExtra("ticket", (Parcelable) activity.extratos.get(position));
        activity.startActivity(intent);
    }
}
