package br.com.ralratro.mbframeworkestacionamento;

import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaListener;

/**
 * Listener of the WPS statement refresh run after payment return code 49: whatever the refresh
 * gives, it closes the progress left up and shows the payment error message.
 */
public class ErroPagamentoCallback implements ConsultaListener {

    public final PagarTicketWPSActivity activity;
    public final String mensagem;

    public ErroPagamentoCallback(PagarTicketWPSActivity activity, String mensagem) {
        this.activity = activity;
        this.mensagem = mensagem;
    }

    @Override
    public void onConsultaSucesso(ConexaoRequest request) {
        exibirErro();
    }

    @Override
    public void onConsultaErro(ConexaoRequest request) {
        exibirErro();
    }

    public final void exibirErro() {
        if (activity.isFinishing()) {
            return;
        }
        if (activity.dialogProgresso != null && activity.dialogProgresso.isShowing()) {
            activity.dialogProgresso.dismiss();
        }
        activity.mostrarErro(activity, mensagem);
    }
}
