/*
 * List adapter that turns each paid WPS ticket into one statement row, reusing a recycled row view
 * when the list passes one and inflating mb_item_extrato otherwise.
 */
package br.com.ralratro.mbframeworkestacionamento.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.R;
import br.com.ralratro.mbframeworkestacionamento.modelo.TicketWPS;
import br.com.ralratro.mbframeworkestacionamento.util.DateFormatUtils;
import br.com.ralratro.mbframeworkestacionamento.util.FormatadorMoeda;

import java.util.ArrayList;

/**
 * Rows of the WPS statement (ExtratoWPSActivity): ticket code, payment date and the amount paid.
 * WPS amounts are cents, so 1500 shows as 15,00.
 */
public class ExtratoWPSAdapter extends ArrayAdapter<TicketWPS> {

    public ExtratoWPSAdapter(Activity activity, ArrayList<TicketWPS> extratos) {
        super(activity, R.layout.mb_item_extrato, extratos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View linha = convertView;
        // convertView is null only when the list has no row to recycle; a recycled row gets all
        // three texts overwritten, so nothing from the previous ticket stays on it.
        if (linha == null) {
            linha = LayoutInflater.from(getContext()).inflate(R.layout.mb_item_extrato, parent, false);
        }

        // The amount shown is getValorAPagar divided by 100.0, so 1250 cents becomes 12.5 before
        // FormatadorMoeda formats it; the date goes through DateFormatUtils.formatar.
        TicketWPS ticket = getItem(position);

        ((TextView) linha.findViewById(R.id.item_extrato_titulo)).setText(getContext().getString(R.string.mb_ticket_numero, ticket.codigo));
        ((TextView) linha.findViewById(R.id.item_extrato_data)).setText(DateFormatUtils.formatar(ticket.dataPagamento));
        ((TextView) linha.findViewById(R.id.item_extrato_valor)).setText(FormatadorMoeda.formatar(ticket.getValorAPagar() / 100.0));

        return linha;
    }
}
