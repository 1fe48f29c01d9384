package br.com.ralratro.mbframeworkestacionamento;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loads the code to add to a promotion (the host's fiscal note hook) off the main thread; see
 * CarregarPromocoesRunnable.
 */
public class CarregarPromocoesTask {

    public final PromocaoEstacionamentoActivity activity;
    public Executor executor = Executors.newSingleThreadExecutor();

    public CarregarPromocoesTask(PromocaoEstacionamentoActivity activity) {
        this.activity = activity;
    }
}
