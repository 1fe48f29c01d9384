/*
 * Array adapter that gives each WPS promotion one list row, binding the promotion's title and
 * description to the two texts of mb_item_promocao.
 */
package br.com.ralratro.mbframeworkestacionamento.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.R;
import br.com.ralratro.mbframeworkestacionamento.modelo.PromocaoEstacionamentoWPS;

import java.util.ArrayList;

/**
 * Rows of the WPS promotion list (ListarPromocoesEstacionamentoWPSActivity): title and
 * description of each promotion.
 */
public class PromocaoAdapter extends ArrayAdapter<PromocaoEstacionamentoWPS> {

    public PromocaoAdapter(Activity activity, ArrayList<PromocaoEstacionamentoWPS> promocoes) {
        super(activity, R.layout.mb_item_promocao, promocoes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View linha = convertView;
        // A null convertView means there is no row to recycle; a recycled row keeps its views and
        // gets both texts replaced, so no earlier promotion's text stays on screen.
        if (linha == null) {
            linha = LayoutInflater.from(getContext()).inflate(R.layout.mb_item_promocao, parent, false);
        }

        // The position given by the list indexes the list passed to the constructor.
        PromocaoEstacionamentoWPS promocao = getItem(position);

        ((TextView) linha.findViewById(R.id.item_promocao_titulo)).setText(promocao.getTitulo());
        ((TextView) linha.findViewById(R.id.item_promocao_descricao)).setText(promocao.getDescricao());

        return linha;
    }
}
