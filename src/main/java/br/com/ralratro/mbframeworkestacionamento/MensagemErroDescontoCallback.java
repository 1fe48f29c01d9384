package br.com.ralratro.mbframeworkestacionamento;

/**
 * Run by ControleValorAPagarView.exibirErroDesconto after it shows (or, for "", hides) the discount
 * error: keeps the screen's discount error message in step and brings a new error into view.
 */
public class MensagemErroDescontoCallback implements Runnable {

    public final PagarTicketWPSActivity activity;
    public final String mensagem;

    public MensagemErroDescontoCallback(PagarTicketWPSActivity activity, String mensagem) {
        this.activity = activity;
        this.mensagem = mensagem;
    }

    @Override
    public void run() {
        if (mensagem == null || mensagem.isEmpty()) {
            activity.discountErrorMessage = null;
        } else {
            activity.discountErrorMessage = mensagem;
            activity.findViewById(R.id.scrollView).scrollTo(0, 0);
        }
    }
}
