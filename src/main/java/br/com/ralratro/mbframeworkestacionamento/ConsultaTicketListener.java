/*
 * Receives the answer of a Nepos ticket request and writes it back into the payment screen it
 * holds. On success the screen's ticket field is overwritten and the screen redrawn; on failure an
 * error dialog is shown. Both paths first close the screen's progress dialog, if it is showing.
 */
package br.com.ralratro.mbframeworkestacionamento;

import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaListener;
import br.com.ralratro.mbframeworkestacionamento.modelo.TicketNepos;

/**
 * Listener of the Nepos ticket consultation started by consultarTicket(): the answer replaces the
 * screen's ticket and redraws it, without the payment handling of the screen's own callbacks.
 */
public class ConsultaTicketListener implements ConsultaListener {

    public final PagarTicketNeposActivity activity;

    public ConsultaTicketListener(PagarTicketNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConsultaSucesso(ConexaoRequest request) {
        // A screen that is already finishing gets nothing, so no dialog opens on a closing window.
        if (activity.isFinishing()) {
            return;
        }
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
        activity.ticket = (TicketNepos) request.resultado;
        activity.atualizarTela();
    }

    @Override
    public void onConsultaErro(ConexaoRequest request) {
        if (activity.isFinishing()) {
            return;
        }
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
        // An empty server message falls back to the payment connection-error text.
        String mensagem = activity.getString(R.string.mb_erro_conexao_pagar_ticket);
        if (!request.erro.getMensagem().isEmpty()) {
            mensagem = request.erro.getMensagem();
        }
        activity.mostrarErro(activity, mensagem);
    }
}
