package br.com.ralratro.mbframeworkestacionamento;

import android.view.View;

/**
 * Click on botao_remover_desconto: removes the applied discount from the Linkc ticket.
 */
public class RemoverDescontoClickListener implements View.OnClickListener {

    public final PagarTicketLinkcActivity activity;

    public RemoverDescontoClickListener(PagarTicketLinkcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        PagarTicketLinkcActivity.removerDesconto(activity);
    }
}
