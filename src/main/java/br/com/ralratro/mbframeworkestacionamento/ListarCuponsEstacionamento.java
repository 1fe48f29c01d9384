package br.com.ralratro.mbframeworkestacionamento;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Fetches the host's available WPS coupons off the main thread and opens the coupon list
 * (request 109); see ListarCuponsEstacionamentoRunnable. Cancelling its progress sets cancelado.
 */
public class ListarCuponsEstacionamento {

    public final PagarTicketWPSActivity activity;
    public Executor executor = Executors.newSingleThreadExecutor();
    public volatile boolean cancelado;

    public ListarCuponsEstacionamento(PagarTicketWPSActivity activity) {
        this.activity = activity;
    }
}
