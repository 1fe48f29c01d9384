/*
 * Opens ReciboNeposActivity for the tapped statement row, taking that payment from the activity's
 * extratos list.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;

/**
 * Click on a Nepos statement row: opens that payment's receipt.
 */
public class ExtratoNeposItemClickListener implements AdapterView.OnItemClickListener {

    public final ExtratoNeposActivity activity;

    public ExtratoNeposItemClickListener(ExtratoNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(activity, ReciboNeposActivity.class);
        // The position indexes extratos directly, so the list must keep the adapter's row order.
        // The cast to Parcelable picks the putExtra overload for "recibo_nepos".
        intent.putExtra("recibo_nepos", (Parcelable) activity.extratos.get(position));
        activity.startActivity(intent);
    }
}
