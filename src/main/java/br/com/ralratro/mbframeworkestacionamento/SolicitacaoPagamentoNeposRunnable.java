package br.com.ralratro.mbframeworkestacionamento;

import br.com.ralratro.mbframeworkestacionamento.conexao.PixPaymentNeposRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;

/**
 * Work of SolicitacaoPagamentoNeposTask: podePagarTicketNepos in the background; on the main thread
 * a refusal (any text) is shown and reported, otherwise the saved card is charged or the Pix code is
 * requested; their answers reach the screen's own callbacks.
 */
public class SolicitacaoPagamentoNeposRunnable implements Runnable {

    public final SolicitacaoPagamentoNeposTask tarefa;

    public SolicitacaoPagamentoNeposRunnable(SolicitacaoPagamentoNeposTask tarefa) {
        this.tarefa = tarefa;
    }

    @Override
    public void run() {
        final PagarTicketNeposActivity activity = tarefa.activity;
        final MBFrameworkEstacionamento framework = MBFrameworkEstacionamento.getInstance(activity);
        final MBFrameworkEstacionamentoNeposListener listener = framework.getNeposListener();
        final String recusa = listener.podePagarTicketNepos(activity, tarefa.ticket.numero, tarefa.tipoPagamento);

        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) {
                return;
            }
            if (recusa != null && !recusa.isEmpty()) {
                if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                    activity.progressDialog.dismiss();
                }
                listener.erroAoSolicitarPagamentoNepos(tarefa.ticket.numero, recusa, null, tarefa.tipoPagamento);
                activity.mostrarErro(activity, recusa);
            } else if (tarefa.tipoPagamento == MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix) {
                // Same charge as the screen makes without a listener; the progress stays up until it answers.
                activity.pagamentoPix = new PixPaymentNeposRequest(activity.getApplication(), activity);
                activity.pagamentoPix.idEstacionamento = framework.getMBGaragemNepos().getIdEstacionamento();
                activity.pagamentoPix.numeroTicket = tarefa.ticket.numero;
                activity.pagamentoPix.valor = String.valueOf(tarefa.ticket.valor - tarefa.ticket.desconto);
                activity.pagamentoPix.documento = activity.campoDocumentoPix.getText().toString();
                activity.pagamentoPix.executar();
            } else {
                activity.iniciarPagamentoCartao();
            }
        });
    }
}
