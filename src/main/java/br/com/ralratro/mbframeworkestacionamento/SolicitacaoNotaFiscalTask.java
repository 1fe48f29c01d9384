package br.com.ralratro.mbframeworkestacionamento;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Asks the host's fiscal note hook for the code to add to a promotion, off the main thread; see
 * SolicitacaoNotaFiscalRunnable.
 */
public class SolicitacaoNotaFiscalTask {

    public final PromocaoEstacionamentoActivity activity;
    public Executor executor = Executors.newSingleThreadExecutor();

    public SolicitacaoNotaFiscalTask(PromocaoEstacionamentoActivity activity) {
        this.activity = activity;
    }
}
