package br.com.ralratro.mbframeworkestacionamento;

import android.content.Context;
import android.content.Intent;

import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaListener;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.PaymentReceipt;
import br.com.ralratro.mbframeworkestacionamento.modelo.PixTransaction;
import br.com.ralratro.mbframeworkestacionamento.modelo.TicketWPS;
import br.com.ralratro.mbframeworkestacionamento.util.DateFormatUtils;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Listener of the WPS ticket consultation made when a payment's outcome is unknown (a payment error,
 * or the Pix screen left unpaid). A consultation that reports the payment date means the payment
 * went through: the listener is told, the coupon is cleared and, after the paid message, the
 * receipt opens and the screen closes. Otherwise the ticket is redrawn and the not-confirmed
 * message, if any, is shown.
 */
public class ConsultaAposPagamentoCallback implements ConsultaListener {

    public final PagarTicketWPSActivity activity;
    public final String mensagemPago;
    public final MBMeioPagamento.MBTipoPagamento tipoPagamento;
    public final PixTransaction transacaoPix;
    public final String mensagemNaoConfirmado;

    /**
     * @param recibo not read: the Pix screen always hands back a null receipt
     */
    public ConsultaAposPagamentoCallback(PagarTicketWPSActivity activity, String mensagemPago,
                                         MBMeioPagamento.MBTipoPagamento tipoPagamento, PixTransaction transacaoPix,
                                         PaymentReceipt recibo, String mensagemNaoConfirmado) {
        this.activity = activity;
        this.mensagemPago = mensagemPago;
        this.tipoPagamento = tipoPagamento;
        this.transacaoPix = transacaoPix;
        this.mensagemNaoConfirmado = mensagemNaoConfirmado;
    }

    @Override
    public void onConsultaSucesso(ConexaoRequest request) {
        if (activity.isFinishing()) {
            return;
        }
        if (activity.dialogProgresso != null && activity.dialogProgresso.isShowing()) {
            activity.dialogProgresso.dismiss();
        }

        TicketWPS ticketConsultado = (TicketWPS) request.resultado;
        ticketConsultado.codigo = activity.ticket.codigo;

        if (ticketConsultado.dataPagamento == null) {
            activity.ticket = ticketConsultado;
            activity.updateTicketView();
            if (mensagemNaoConfirmado != null) {
                activity.mostrarErro(activity, mensagemNaoConfirmado);
            }
            return;
        }

        // Paid: the ticket that was charged keeps its amounts and takes the payment data of the
        // consultation, as after a payment answer.
        TicketWPS ticketPago = activity.ticket;
        ticketPago.dataPagamento = ticketConsultado.dataPagamento;
        ticketPago.dataTransacao = ticketConsultado.dataTransacao;
        ticketPago.dataLimiteSaida = ticketConsultado.dataLimiteSaida;
        ticketPago.codigoAutorizacao = ticketConsultado.codigoAutorizacao;
        ticketPago.idPagamento = ticketConsultado.idPagamento;
        String codigoTransacao = transacaoPix != null ? transacaoPix.idTransacao : activity.codigoTransacao;

        informarPagamento(activity, ticketPago, codigoTransacao, tipoPagamento);
        // Cleared only after the listener read the coupon id.
        MBFrameworkEstacionamento.getInstance(activity).setCupomEstacionamentoWPSAplicado(null);

        activity.alertDialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.mb_atencao)
                .setMessage(mensagemPago)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_ok, (dialog, which) -> {
                    Intent intent = new Intent(activity.getApplicationContext(), ComprovantePagamentoEstacionamentoActivity.class);
                    intent.putExtra("ticket", activity.ticket);
                    activity.startActivity(intent);
                    activity.finish();
                })
                .show();
    }

    /**
     * Tells the WPS listener of a paid ticket, with the same arguments as a card payment answered
     * on PagarTicketWPSActivity: the discount is the total minus the amount due. Reads the applied
     * coupon, so it runs before the coupon is cleared.
     */
    public static void informarPagamento(Context context, TicketWPS ticket, String codigoTransacao, MBMeioPagamento.MBTipoPagamento tipoPagamento) {
        MBFrameworkEstacionamento framework = MBFrameworkEstacionamento.getInstance(context);
        if (framework.getWPSListener() != null) {
            MBCupomEstacionamentoWPS cupom = framework.getCupomEstacionamentoWPSAplicado();
            framework.getWPSListener().sucessoAoRealizarPagamento(
                    DateFormatUtils.formatar(ticket.dataTransacao),
                    ticket.codigo,
                    DateFormatUtils.formatar(ticket.dataPagamento),
                    ticket.getValorAPagar(),
                    ticket.getValorTotal() - ticket.getValorAPagar(),
                    null,
                    null,
                    codigoTransacao,
                    ticket.codigoAutorizacao,
                    String.valueOf(ticket.idPagamento),
                    ticket.promocao != null ? ticket.promocao.getIdPromocao() : 0,
                    cupom != null ? cupom.getIdCupom() : null,
                    framework.getPlaca(),
                    framework.getValorMinimoPagamentoComPromoWPS(),
                    tipoPagamento);
        }
    }

    @Override
    public void onConsultaErro(ConexaoRequest request) {
        if (activity.isFinishing()) {
            return;
        }
        if (activity.dialogProgresso != null && activity.dialogProgresso.isShowing()) {
            activity.dialogProgresso.dismiss();
        }
        // Whether the payment went through stays unknown.
        String mensagem = mensagemNaoConfirmado;
        if (mensagem == null) {
            mensagem = request.erro.getMensagem().isEmpty()
                    ? activity.getString(R.string.mb_erro_conexao_inesperado) : request.erro.getMensagem();
        }
        activity.mostrarErro(activity, mensagem);
    }
}
