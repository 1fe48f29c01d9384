package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.TicketConsultRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.PixTransaction;
import br.com.ralratro.mbframeworkestacionamento.modelo.TicketWPS;

/**
 * Pix screen of PagarTicketPixWPSActivity; it consults the ticket. Once nothing is due the ticket
 * is paid: the WPS listener gets sucessoAoRealizarPagamento (Pix), the receipt opens, and the
 * activity finishes with RESULT_OK ("transacao_pix", "ticket"), which PagarTicketWPSActivity
 * (request 110) takes as the end of the flow.
 */
public class PagarTicketPixWPSFragment extends PagarTicketPixFragment<PixTransaction> {

    @Override
    public final void exibirTransacao(View view) {
        if (getArguments().getBoolean("erroAoAplicarDesconto", false)) {
            view.findViewById(R.id.pix_aviso_desconto).setVisibility(View.VISIBLE);
        }
        // WPS amounts are cents: 1500 shows as R$ 15,00.
        exibirCobranca(view, transacaoPix.ticket.getValorAPagar() / 100.0, transacaoPix.codigoPix, transacaoPix.dataExpiracao);
    }

    @Override
    public final void consultarPagamento() {
        consulta = new TicketConsultRequest(requireContext(), this, transacaoPix.ticket, MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente());
        consulta.executar();
    }

    @Override
    public final void onConsultaSucesso(ConexaoRequest conexaoRequest) {
        consulta = null;
        if (!isResumed()) {
            return;
        }

        TicketWPS consultado = (TicketWPS) conexaoRequest.resultado;
        if (consultado.getValorAPagar() <= 0) {
            pagamentoConfirmado(consultado);
        } else {
            handler.postDelayed(proximaConsulta, INTERVALO_CONSULTA);
        }
    }

    /**
     * The charged ticket keeps the amounts it was charged with and takes the payment data of the
     * consult, as the card flow does with its payment answer; an exit limit of epoch 0 counts as
     * absent. The applied coupon is read before PagarTicketWPSActivity clears it on RESULT_OK.
     */
    public final void pagamentoConfirmado(TicketWPS consultado) {
        TicketWPS ticket = transacaoPix.ticket;
        if (consultado.dataLimiteSaida != null && consultado.dataLimiteSaida.getTime() != 0L) {
            ticket.dataLimiteSaida = consultado.dataLimiteSaida;
        }
        if (consultado.dataPagamento != null) {
            ticket.setDataPagamento(consultado.dataPagamento.getTime());
        }
        ticket.dataTransacao = consultado.dataTransacao;
        ticket.codigoAutorizacao = consultado.codigoAutorizacao;
        ticket.idPagamento = consultado.idPagamento;

        // The Pix transaction id stands in for the card transaction code.
        ConsultaAposPagamentoCallback.informarPagamento(requireContext(), ticket, transacaoPix.idTransacao, MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix);

        Intent comprovante = new Intent(requireContext(), ComprovantePagamentoEstacionamentoActivity.class);
        comprovante.putExtra("ticket", ticket);
        startActivity(comprovante);

        Intent resultado = new Intent();
        resultado.putExtra("transacao_pix", transacaoPix);
        resultado.putExtra("ticket", ticket);
        requireActivity().setResult(Activity.RESULT_OK, resultado);
        requireActivity().finish();
    }
}
