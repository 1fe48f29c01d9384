package br.com.ralratro.mbframeworkestacionamento.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.R;
import br.com.ralratro.mbframeworkestacionamento.modelo.ReciboPagamento;
import br.com.ralratro.mbframeworkestacionamento.util.DateFormatUtils;
import br.com.ralratro.mbframeworkestacionamento.util.FormatadorMoeda;

import java.util.ArrayList;

/**
 * Rows of the Linkc statement (ExtratoLinkcActivity): garage name, payment date and amount paid.
 * A Linkc receipt carries no ticket number, so the garage names the row. An unparseable date
 * leaves the date blank.
 */
public class ExtratoLinkcAdapter extends ArrayAdapter<ReciboPagamento> {

    public ExtratoLinkcAdapter(Activity activity, ArrayList<ReciboPagamento> extratos) {
        super(activity, R.layout.mb_item_extrato, extratos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View linha = convertView;
        if (linha == null) {
            linha = LayoutInflater.from(getContext()).inflate(R.layout.mb_item_extrato, parent, false);
        }

        ReciboPagamento recibo = getItem(position);

        ((TextView) linha.findViewById(R.id.item_extrato_titulo)).setText(recibo.nomeEstacionamento);
        ((TextView) linha.findViewById(R.id.item_extrato_data)).setText(DateFormatUtils.formatarDataOuVazio(recibo.dataPagamento));
        ((TextView) linha.findViewById(R.id.item_extrato_valor)).setText(FormatadorMoeda.formatar(Double.parseDouble(recibo.valor)));

        return linha;
    }
}
