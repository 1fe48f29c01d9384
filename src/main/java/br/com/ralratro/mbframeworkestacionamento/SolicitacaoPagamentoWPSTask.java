package br.com.ralratro.mbframeworkestacionamento;

import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Asks the WPS host listener, off the main thread, whether the ticket may be paid with the chosen
 * method, then goes on with that payment; see SolicitacaoPagamentoWPSRunnable.
 */
public class SolicitacaoPagamentoWPSTask {

    public final PagarTicketWPSActivity activity;
    public Executor executor = Executors.newSingleThreadExecutor();
    /** Code typed in the security code dialog for the saved card; null for a typed card or Pix. */
    public String codigoSeguranca;
    /** Coupon applied when the payment was asked for. */
    public MBCupomEstacionamentoWPS cupom;
    public MBMeioPagamento.MBTipoPagamento tipoPagamento;

    public SolicitacaoPagamentoWPSTask(PagarTicketWPSActivity activity) {
        this.activity = activity;
    }
}
