package br.com.ralratro.mbframeworkestacionamento.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.PagarTicketPixNeposFragment;
import br.com.ralratro.mbframeworkestacionamento.R;
import br.com.ralratro.mbframeworkestacionamento.modelo.PagamentoNepos;
import br.com.ralratro.mbframeworkestacionamento.util.DateFormatUtils;

import java.util.ArrayList;

/**
 * Rows of the Nepos statement (ExtratoNeposActivity): ticket number, payment date and how it
 * was paid. The statement kept on the device (ExtratoLoader) holds no amount, so the payment type
 * takes the amount's place: 1 is a card payment, 2 a Pix payment. An unparseable date leaves the
 * date blank.
 */
public class ExtratoNeposAdapter extends ArrayAdapter<PagamentoNepos> {

    public ExtratoNeposAdapter(Activity activity, ArrayList<PagamentoNepos> extratos) {
        super(activity, R.layout.mb_item_extrato, extratos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View linha = convertView;
        if (linha == null) {
            linha = LayoutInflater.from(getContext()).inflate(R.layout.mb_item_extrato, parent, false);
        }

        PagamentoNepos pagamento = getItem(position);

        ((TextView) linha.findViewById(R.id.item_extrato_titulo)).setText(getContext().getString(R.string.mb_ticket_numero, pagamento.numeroTicket));
        ((TextView) linha.findViewById(R.id.item_extrato_data)).setText(DateFormatUtils.formatarDataOuVazio(pagamento.dataPagamento));
        TextView forma = linha.findViewById(R.id.item_extrato_valor);
        if (pagamento.tipoPagamento == 1) {
            forma.setText(R.string.mb_cartao_de_credito);
        } else if (pagamento.tipoPagamento == PagarTicketPixNeposFragment.TIPO_PAGAMENTO_PIX) {
            forma.setText(R.string.mb_pix);
        } else {
            forma.setText("");
        }

        return linha;
    }
}
