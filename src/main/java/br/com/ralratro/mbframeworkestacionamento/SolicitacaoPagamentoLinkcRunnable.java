package br.com.ralratro.mbframeworkestacionamento;

/**
 * Work of SolicitacaoPagamentoLinkcTask: podePagarTicketLinkc in the background; on the main thread a
 * refusal (any text) is shown and reported, otherwise the saved card is charged with the typed code
 * or the payment goes on from the form.
 */
public class SolicitacaoPagamentoLinkcRunnable implements Runnable {

    public final SolicitacaoPagamentoLinkcTask tarefa;

    public SolicitacaoPagamentoLinkcRunnable(SolicitacaoPagamentoLinkcTask tarefa) {
        this.tarefa = tarefa;
    }

    @Override
    public void run() {
        final PagarTicketLinkcActivity activity = tarefa.activity;
        final MBFrameworkEstacionamentoLinkcListener listener = MBFrameworkEstacionamento.getInstance(activity).getLinkcListener();
        final String recusa = listener.podePagarTicketLinkc(activity, tarefa.ticket.numero);

        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) {
                return;
            }
            // Both payment paths open their own progress dialog.
            if (activity.dialogProgresso != null && activity.dialogProgresso.isShowing()) {
                activity.dialogProgresso.dismiss();
            }
            if (recusa != null && !recusa.isEmpty()) {
                listener.erroAoRealizarPagamentoLinkcDoTicket(tarefa.ticket.numero, recusa);
                activity.mostrarErro(activity, recusa);
            } else if (tarefa.codigoSeguranca != null) {
                activity.enviarPagamentoComCodigo(tarefa.codigoSeguranca);
            } else {
                activity.prosseguirPagamento();
            }
        });
    }
}
