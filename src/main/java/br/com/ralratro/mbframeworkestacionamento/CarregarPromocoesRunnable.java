package br.com.ralratro.mbframeworkestacionamento;

/**
 * Work of CarregarPromocoesTask: asks getCodigoTicket() in the background, then hands the answer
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
        final String codigo = activity.getCodigoTicket();
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing()) {
                activity.exibirPromocao(codigo);
            }
        });
    }
}
