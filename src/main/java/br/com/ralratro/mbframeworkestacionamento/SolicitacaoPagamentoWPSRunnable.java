package br.com.ralratro.mbframeworkestacionamento;

import br.com.ralratro.mbframeworkestacionamento.conexao.PixChargeRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;

/**
 * Work of SolicitacaoPagamentoWPSTask: podePagarTicket in the background; on the main thread a refusal
 * (any text) is shown and reported to the listener, otherwise the Pix charge, the saved-card payment
 * (with the typed code) or the typed-card payment starts.
 */
public class SolicitacaoPagamentoWPSRunnable implements Runnable {

    public final SolicitacaoPagamentoWPSTask tarefa;

    public SolicitacaoPagamentoWPSRunnable(SolicitacaoPagamentoWPSTask tarefa) {
        this.tarefa = tarefa;
    }

    @Override
    public void run() {
        final PagarTicketWPSActivity activity = tarefa.activity;
        final MBFrameworkEstacionamento framework = MBFrameworkEstacionamento.getInstance(activity);
        final MBFrameworkEstacionamentoWPSListener listener = framework.getWPSListener();
        final String recusa = listener.podePagarTicket(activity, activity.ticket.codigo, framework.getPlaca(), tarefa.tipoPagamento);

        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) {
                return;
            }
            boolean pix = tarefa.tipoPagamento == MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix;
            if (recusa != null && !recusa.isEmpty()) {
                if (activity.dialogProgresso != null && activity.dialogProgresso.isShowing()) {
                    activity.dialogProgresso.dismiss();
                }
                String idCupom = tarefa.cupom != null ? tarefa.cupom.getIdCupom() : null;
                // Reported like the other failed attempts of PagarTicketWPSActivity.
                if (pix) {
                    listener.erroAoSolicitarPagamentoPixDoTicket(activity.ticket.codigo, recusa, idCupom, framework.getPlaca());
                } else {
                    listener.erroAoRealizarPagamento(activity.ticket.codigo, recusa, idCupom, framework.getPlaca(),
                            framework.getValorMinimoPagamentoComPromoWPS(), tarefa.tipoPagamento);
                }
                activity.mostrarErro(activity, recusa);
            } else if (pix) {
                // The progress shown by the caller stays up until the charge answers.
                activity.pixChargeRequest = new PixChargeRequest(activity, activity, activity.ticket, framework.getCodigoCliente());
                activity.pixChargeRequest.documento = activity.pixDocumentField.getText().toString();
                activity.pixChargeRequest.executar();
            } else {
                // Both payment methods open their own progress dialog.
                if (activity.dialogProgresso != null && activity.dialogProgresso.isShowing()) {
                    activity.dialogProgresso.dismiss();
                }
                if (tarefa.codigoSeguranca != null) {
                    activity.sendPaymentWithToken(tarefa.codigoSeguranca);
                } else {
                    activity.sendPayment();
                }
            }
        });
    }
}
