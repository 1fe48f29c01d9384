package br.com.ralratro.mbframeworkestacionamento;

import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaListener;
import br.com.ralratro.mbframeworkestacionamento.modelo.Ticket;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Listener of the Linkc ticket consultation made after payment error -404, whose progress is still
 * up: a ticket with nothing left to pay and no discount was paid after all; otherwise the ticket is
 * redrawn and the payment reported as not confirmed.
 */
public class ConsultaTicketCallback implements ConsultaListener {

    public final PagarTicketLinkcActivity activity;

    public ConsultaTicketCallback(PagarTicketLinkcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConsultaSucesso(ConexaoRequest request) {
        if (activity.isFinishing()) {
            return;
        }
        if (activity.dialogProgresso != null && activity.dialogProgresso.isShowing()) {
            activity.dialogProgresso.dismiss();
        }
        // As in the screen's own consultation: the number and promotion of the current ticket stay.
        Ticket ticketConsultado = (Ticket) request.resultado;
        ticketConsultado.numero = activity.ticket.numero;
        ticketConsultado.promocao = activity.ticket.promocao;
        activity.ticket = ticketConsultado;

        if (Double.parseDouble(activity.ticket.valor) <= PagarTicketLinkcActivity.ZERO_VALUE && !activity.ticket.temDesconto()) {
            activity.dialogo = new MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.mb_atencao)
                    .setMessage(R.string.mb_ticket_pago_com_sucesso)
                    .setCancelable(false)
                    .setPositiveButton(R.string.mb_ok, new PagamentoSucessoOkListener(activity))
                    .show();
        } else {
            activity.preencherTicket();
            activity.mostrarErro(activity, activity.getString(R.string.mb_erro_conexao_pagar_ticket_consultado));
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
        // The payment failed and its outcome could not be checked.
        activity.mostrarErro(activity, activity.getString(R.string.mb_erro_conexao_pagar_ticket_consultado));
    }
}
