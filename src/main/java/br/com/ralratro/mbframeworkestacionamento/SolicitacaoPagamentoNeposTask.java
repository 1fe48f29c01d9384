package br.com.ralratro.mbframeworkestacionamento;

import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.TicketNepos;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Asks the Nepos host listener, off the main thread, whether the ticket may be paid with the chosen
 * method, then requests the card charge or the Pix code; see SolicitacaoPagamentoNeposRunnable.
 */
public class SolicitacaoPagamentoNeposTask {

    public final PagarTicketNeposActivity activity;
    public Executor executor = Executors.newSingleThreadExecutor();
    public TicketNepos ticket;
    public MBMeioPagamento.MBTipoPagamento tipoPagamento;

    public SolicitacaoPagamentoNeposTask(PagarTicketNeposActivity activity) {
        this.activity = activity;
    }
}
