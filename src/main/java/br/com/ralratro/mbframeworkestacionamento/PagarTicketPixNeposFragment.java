package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoVerificarPagamentoNepos;
import br.com.ralratro.mbframeworkestacionamento.conexao.TicketQueryRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.PagamentoNepos;
import br.com.ralratro.mbframeworkestacionamento.modelo.TicketNepos;
import br.com.ralratro.mbframeworkestacionamento.modelo.TransacaoPixNepos;
import br.com.ralratro.mbframeworkestacionamento.util.ExtratoLoader;

/**
 * Pix screen of PagarTicketPixNeposActivity; it consults the ticket. Once nothing is due, the
 * ticket's payment is fetched (ConexaoVerificarPagamentoNepos) and handled as
 * ConfirmarPedidoNeposActivity handles a confirmed card payment: saved to the statement with
 * payment type 2 (Pix; card is 1), reported to the Nepos listener, and shown in
 * ReciboNeposActivity. The activity then finishes with RESULT_OK ("transacao_pix").
 */
public class PagarTicketPixNeposFragment extends PagarTicketPixFragment<TransacaoPixNepos> {

    public static final int TIPO_PAGAMENTO_PIX = 2;

    // Set once the ticket shows nothing due; from then on the payment itself is fetched.
    public boolean ticketPago;

    @Override
    public final void exibirTransacao(View view) {
        exibirCobranca(view, Double.parseDouble(transacaoPix.ticket.getValorAPagar()), transacaoPix.codigoPix, transacaoPix.dataExpiracao);
    }

    @Override
    public final void consultarPagamento() {
        if (ticketPago) {
            consulta = new ConexaoVerificarPagamentoNepos(requireContext(), this, transacaoPix.ticket.numero);
        } else {
            consulta = new TicketQueryRequest(requireContext(), this, transacaoPix.ticket.numero);
        }
        consulta.executar();
    }

    @Override
    public final void onConsultaSucesso(ConexaoRequest conexaoRequest) {
        consulta = null;
        if (!isResumed()) {
            return;
        }

        if (conexaoRequest instanceof TicketQueryRequest) {
            TicketNepos ticket = (TicketNepos) conexaoRequest.resultado;
            if (Double.parseDouble(ticket.getValorAPagar()) <= 0) {
                ticketPago = true;
                consultarPagamento();
            } else {
                handler.postDelayed(proximaConsulta, INTERVALO_CONSULTA);
            }
        } else {
            pagamentoConfirmado((PagamentoNepos) conexaoRequest.resultado);
        }
    }

    /**
     * As in ConfirmarPedidoNeposActivity: the listener hears of the payment only when it was saved
     * to the statement; the receipt opens either way.
     */
    public final void pagamentoConfirmado(PagamentoNepos pagamento) {
        pagamento.tipoPagamento = TIPO_PAGAMENTO_PIX;

        MBFrameworkEstacionamento framework = MBFrameworkEstacionamento.getInstance(requireContext());
        if (ExtratoLoader.salvarPagamento(requireContext(), framework.getCodigoCliente(), framework.getMBGaragemNepos().getAgregadorIdEstacionamento(), pagamento.codigoTransacao, pagamento.numeroTicket, pagamento.dataPagamento, pagamento.tipoPagamento)) {
            if (framework.getNeposListener() != null) {
                framework.getNeposListener().sucessoAoRealizarPagamentoNepos(
                        pagamento.id, pagamento.numeroTicket, pagamento.dataPagamento,
                        pagamento.valor, pagamento.codigoTransacao, pagamento.dataEntrada, pagamento.dataSaida,
                        framework.getMBGaragemNepos().getIdEstacionamento(),
                        MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix);
            }
        }

        Intent recibo = new Intent(requireContext(), ReciboNeposActivity.class);
        recibo.putExtra("recibo_nepos", pagamento);
        recibo.putExtra("comprovante", true);
        startActivity(recibo);

        Intent resultado = new Intent();
        resultado.putExtra("transacao_pix", transacaoPix);
        requireActivity().setResult(Activity.RESULT_OK, resultado);
        requireActivity().finish();
    }
}
