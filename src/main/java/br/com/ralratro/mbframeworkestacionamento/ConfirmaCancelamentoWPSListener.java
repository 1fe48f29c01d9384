package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;

/**
 * "Sim" of the WPS Pix leave confirmation: returns RESULT_CANCELED with no receipt and the
 * transaction, so the payment screen consults the ticket again, and closes.
 */
public class ConfirmaCancelamentoWPSListener implements DialogInterface.OnClickListener {

    public final PagarTicketPixWPSActivity activity;

    public ConfirmaCancelamentoWPSListener(PagarTicketPixWPSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent i = new Intent();
        i.putExtra("recibo", (Parcelable) null);
        i.putExtra("transacao_pix", activity.transacaoPix);
        activity.setResult(PagarTicketPixWPSActivity.RESULT_CANCELED, i);
        activity.finish();
    }
}
