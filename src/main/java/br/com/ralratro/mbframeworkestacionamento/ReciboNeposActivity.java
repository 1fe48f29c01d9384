package br.com.ralratro.mbframeworkestacionamento;

import android.os.Bundle;
import android.view.View;

import br.com.ralratro.mbframeworkestacionamento.modelo.PagamentoNepos;
import br.com.ralratro.mbframeworkestacionamento.util.DateFormatUtils;
import br.com.ralratro.mbframeworkestacionamento.util.FormatadorMoeda;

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
        } else if (recibo.tipoPagamento == PagarTicketPixNeposFragment.TIPO_PAGAMENTO_PIX) {
            formaPagamento = getString(R.string.mb_pix);
        }

        preencher(R.id.recibo_wrapper_numero_ticket, R.id.recibo_numero_ticket, recibo.numeroTicket);
        preencher(R.id.recibo_wrapper_entrada, R.id.recibo_entrada, DateFormatUtils.formatarDataOuVazio(recibo.dataEntrada));
        preencher(R.id.recibo_wrapper_saida, R.id.recibo_saida, DateFormatUtils.formatarDataOuVazio(recibo.dataSaida));
        preencher(R.id.recibo_wrapper_data_pagamento, R.id.recibo_data_pagamento, DateFormatUtils.formatarDataOuVazio(recibo.dataPagamento));
        preencher(R.id.recibo_wrapper_valor, R.id.recibo_valor, recibo.valor != null && !recibo.valor.isEmpty() ? FormatadorMoeda.formatar(Double.parseDouble(recibo.valor)) : null);
        preencher(R.id.recibo_wrapper_forma_pagamento, R.id.recibo_forma_pagamento, formaPagamento);
        preencher(R.id.recibo_wrapper_transacao, R.id.recibo_transacao, recibo.codigoTransacao);
    }
}
