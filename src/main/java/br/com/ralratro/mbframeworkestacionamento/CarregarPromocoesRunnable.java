package br.com.ralratro.mbframeworkestacionamento;

/**
 * Work of CarregarPromocoesTask: asks getCodigoNotaFiscal() in the background, then hands the answer
 * to exibirPromocao on the main thread (null: coupon dialog, "": scanner, text: add as coupon).
 */
public class CarregarPromocoesRunnable implements Runnable {

    public final CarregarPromocoesTask tarefa;

    public CarregarPromocoesRunnable(CarregarPromocoesTask tarefa) {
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
