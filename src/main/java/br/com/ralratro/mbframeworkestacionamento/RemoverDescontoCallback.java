package br.com.ralratro.mbframeworkestacionamento;

import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaListener;
import br.com.ralratro.mbframeworkestacionamento.modelo.Ticket;

/**
 * Listener of the Linkc consultation that removes the discount: the ticket consulted without the
 * promotion replaces the current one and is redrawn; an error keeps the discount and says so.
 */
public class RemoverDescontoCallback implements ConsultaListener {

    public final PagarTicketLinkcActivity activity;

    public RemoverDescontoCallback(PagarTicketLinkcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConsultaSucesso(ConexaoRequest request) {
        if (activity.isFinishing()) {
            return;
        }
        Ticket ticketSemDesconto = (Ticket) request.resultado;
        ticketSemDesconto.numero = activity.ticket.numero;
        activity.ticket = ticketSemDesconto;
        activity.preencherTicket();
    }

    @Override
    public void onConsultaErro(ConexaoRequest request) {
        if (activity.isFinishing()) {
            return;
        }
        String mensagem = activity.getString(R.string.mb_erro_conexao_remover_desconto);
        if (!request.erro.getMensagem().isEmpty()) {
            mensagem = request.erro.getMensagem();
        }
        activity.mostrarErro(activity, mensagem);
    }
}
