package br.com.ralratro.mbframeworkestacionamento;

import br.com.ralratro.mbframeworkestacionamento.modelo.Ticket;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Asks the Linkc host listener, off the main thread, whether the ticket may be paid before the
 * payment goes on; see SolicitacaoPagamentoLinkcRunnable.
 */
public class SolicitacaoPagamentoLinkcTask {

    public final PagarTicketLinkcActivity activity;
    public Executor executor = Executors.newSingleThreadExecutor();
    public Ticket ticket;
    /** Code typed in the security code dialog for the saved card; null when paying from the form. */
    public String codigoSeguranca;

    public SolicitacaoPagamentoLinkcTask(PagarTicketLinkcActivity activity) {
        this.activity = activity;
    }
}
