package br.com.ralratro.mbframeworkestacionamento;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.modelo.PagamentoNepos;
import br.com.ralratro.mbframeworkestacionamento.util.DateFormatUtils;
import br.com.ralratro.mbframeworkestacionamento.util.FormatadorMoeda;

import java.text.ParseException;

/**
 * Receipt of a Nepos payment, passed in the "recibo_nepos" extra (PagamentoNepos): ticket, entry,
 * exit, payment date, amount paid, payment type (1 card, 2 Pix) and transaction. A payment read
 * back from the statement carries only ticket, date, type and transaction; the rows it lacks are
 * hidden. "comprovante" true means the payment was just confirmed, and the paid notice is shown
 * on top. The Nepos listener has no receipt callback.
 */
public class ReciboNeposActivity extends BaseActivity {

    public PagamentoNepos recibo;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mb_recibo_nepos);
        setTituloActionBar(R.string.mb_actionbar_comprovantes);

        recibo = getIntent().getParcelableExtra("recibo_nepos");

        if (getIntent().getBooleanExtra("comprovante", false)) {
            findViewById(R.id.recibo_aviso_sucesso).setVisibility(View.VISIBLE);
        }

        String formaPagamento = null;
        if (recibo.tipoPagamento == 1) {
            formaPagamento = getString(R.string.mb_cartao_de_credito);
        } else if (recibo.tipoPagamento == 2) {
            formaPagamento = getString(R.string.mb_pix);
        }

        preencher(R.id.recibo_wrapper_numero_ticket, R.id.recibo_numero_ticket, recibo.numeroTicket);
        preencher(R.id.recibo_wrapper_entrada, R.id.recibo_entrada, formatarData(recibo.dataEntrada));
        preencher(R.id.recibo_wrapper_saida, R.id.recibo_saida, formatarData(recibo.dataSaida));
        preencher(R.id.recibo_wrapper_data_pagamento, R.id.recibo_data_pagamento, formatarData(recibo.dataPagamento));
        preencher(R.id.recibo_wrapper_valor, R.id.recibo_valor, recibo.valor != null && !recibo.valor.isEmpty() ? FormatadorMoeda.formatar(Double.parseDouble(recibo.valor)) : null);
        preencher(R.id.recibo_wrapper_forma_pagamento, R.id.recibo_forma_pagamento, formaPagamento);
        preencher(R.id.recibo_wrapper_transacao, R.id.recibo_transacao, recibo.codigoTransacao);
    }

    /**
     * A server date in the screen format. A missing or unparseable date gives null, which hides
     * its row.
     */
    public final String formatarData(String data) {
        if (data == null) {
            return null;
        }
        try {
            return DateFormatUtils.formatarData(data);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Shows the value in its row, or hides the row when there is no value.
     */
    public final void preencher(int idLinha, int idValor, String valor) {
        if (valor == null || valor.isEmpty()) {
            findViewById(idLinha).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(idValor)).setText(valor);
        }
    }
}
