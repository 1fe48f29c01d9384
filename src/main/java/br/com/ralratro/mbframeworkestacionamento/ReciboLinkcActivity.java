package br.com.ralratro.mbframeworkestacionamento;

import android.os.Bundle;
import android.view.View;

import br.com.ralratro.mbframeworkestacionamento.modelo.ReciboPagamento;
import br.com.ralratro.mbframeworkestacionamento.util.DateFormatUtils;
import br.com.ralratro.mbframeworkestacionamento.util.FormatadorMoeda;

/**
 * Receipt of a Linkc card payment, passed in the "recibo_linkc" extra (ReciboPagamento): garage,
 * payment date, amount paid ("12.50" shows as R$ 12,50), card brand, authorisation code,
 * transaction and the payer's document. "pagamento_linkc" true means the payment was just made,
 * and the paid notice is shown on top. Once shown, the host is told through the Linkc listener's
 * sucessoAoExibirComprovanteLinkc.
 */
public class ReciboLinkcActivity extends BaseActivity {

    public ReciboPagamento recibo;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mb_recibo_linkc);
        setTituloActionBar(R.string.mb_actionbar_comprovantes);

        recibo = getIntent().getParcelableExtra("recibo_linkc");

        if (getIntent().getBooleanExtra("pagamento_linkc", false)) {
            findViewById(R.id.recibo_aviso_sucesso).setVisibility(View.VISIBLE);
        }

        preencher(R.id.recibo_wrapper_estacionamento, R.id.recibo_estacionamento, recibo.nomeEstacionamento);
        preencher(R.id.recibo_wrapper_data_pagamento, R.id.recibo_data_pagamento, DateFormatUtils.formatarDataOuVazio(recibo.dataPagamento));
        preencher(R.id.recibo_wrapper_valor, R.id.recibo_valor, FormatadorMoeda.formatar(Double.parseDouble(recibo.valor)));
        preencher(R.id.recibo_wrapper_bandeira, R.id.recibo_bandeira, recibo.bandeira);
        preencher(R.id.recibo_wrapper_codigo_autorizacao, R.id.recibo_codigo_autorizacao, recibo.codigoAutorizacao);
        preencher(R.id.recibo_wrapper_transacao, R.id.recibo_transacao, recibo.idTransacao);
        preencher(R.id.recibo_wrapper_documento, R.id.recibo_documento, recibo.documento);

        // Only on first creation, so recreating the screen does not report it again.
        if (savedInstanceState == null && MBFrameworkEstacionamento.getInstance(this).getLinkcListener() != null) {
            MBFrameworkEstacionamento.getInstance(this).getLinkcListener().sucessoAoExibirComprovanteLinkc(this);
        }
    }
}
