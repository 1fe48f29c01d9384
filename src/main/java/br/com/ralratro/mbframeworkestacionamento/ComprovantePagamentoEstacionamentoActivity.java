package br.com.ralratro.mbframeworkestacionamento;

import android.os.Bundle;
import android.view.View;

import br.com.ralratro.mbframeworkestacionamento.modelo.TicketWPS;
import br.com.ralratro.mbframeworkestacionamento.util.DateFormatUtils;
import br.com.ralratro.mbframeworkestacionamento.util.FormatadorMoeda;

/**
 * Receipt of a paid WPS ticket, passed in the "ticket" extra (TicketWPS): ticket number, plate,
 * entry, payment date, amount paid (cents: 1500 shows as R$ 15,00), authorisation code and the
 * exit limit. A field the ticket lacks hides its row. Once shown, the host is told through the WPS
 * listener's sucessoAoExibirComprovante.
 */
public class ComprovantePagamentoEstacionamentoActivity extends BaseActivity {

    public TicketWPS ticket;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mb_comprovante_pagamento_estacionamento);
        setTituloActionBar(R.string.mb_actionbar_comprovantes);

        ticket = getIntent().getParcelableExtra("ticket");

        preencher(R.id.comprovante_wrapper_numero_ticket, R.id.comprovante_numero_ticket, ticket.codigo);
        preencher(R.id.comprovante_wrapper_placa, R.id.comprovante_placa, ticket.placa);
        preencher(R.id.comprovante_wrapper_entrada, R.id.comprovante_entrada, DateFormatUtils.formatar(ticket.dataEntrada));
        preencher(R.id.comprovante_wrapper_data_pagamento, R.id.comprovante_data_pagamento, DateFormatUtils.formatar(ticket.dataPagamento));
        preencher(R.id.comprovante_wrapper_valor_pago, R.id.comprovante_valor_pago, FormatadorMoeda.formatar(ticket.getValorAPagar() / 100.0));
        preencher(R.id.comprovante_wrapper_codigo_autorizacao, R.id.comprovante_codigo_autorizacao, ticket.codigoAutorizacao);
        preencher(R.id.comprovante_wrapper_limite_saida, R.id.comprovante_limite_saida, DateFormatUtils.formatar(ticket.dataLimiteSaida));

        // Only on first creation, so recreating the screen does not report it again.
        if (savedInstanceState == null && MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null) {
            MBFrameworkEstacionamento.getInstance(this).getWPSListener().sucessoAoExibirComprovante(this);
        }
    }
}
