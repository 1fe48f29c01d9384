/*
 * Opens ReciboLinkcActivity for the tapped statement row, taking that payment from the activity's
 * extratos list.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;

/**
 * Click on a Linkc statement row: opens that payment's receipt.
 */
public class ExtratoLinkcItemClickListener implements AdapterView.OnItemClickListener {

    public final ExtratoLinkcActivity activity;

    public ExtratoLinkcItemClickListener(ExtratoLinkcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(activity, ReciboLinkcActivity.class);
        // The position indexes extratos directly, so the list must keep the adapter's row order.
        // The cast to Parcelable picks the putExtra overload for "recibo_linkc".
        intent.putExtra("recibo_linkc", (Parcelable) activity.extratos.get(position));
        activity.startActivity(intent);
    }
}
