package br.com.ralratro.mbframeworkestacionamento;

/**
 * Work of SolicitacaoNotaFiscalTask: asks getCodigoNotaFiscal() in the background, then hands the
 * answer to exibirPromocao on the main thread (null: coupon dialog, "": scanner, text: add as coupon).
 */
public class SolicitacaoNotaFiscalRunnable implements Runnable {

    public final SolicitacaoNotaFiscalTask tarefa;

    public SolicitacaoNotaFiscalRunnable(SolicitacaoNotaFiscalTask tarefa) {
        this.tarefa = tarefa;
    }

    @Override
    public void run() {
        final PromocaoEstacionamentoActivity activity = tarefa.activity;
        final String codigo = activity.getCodigoNotaFiscal();
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing()) {
                activity.exibirPromocao(codigo);
            }
        });
    }
}
