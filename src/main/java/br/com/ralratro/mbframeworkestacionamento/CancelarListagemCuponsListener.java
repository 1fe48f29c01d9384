package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * Cancel of the coupon-listing progress: marks the listing cancelled so the coupon list does not
 * open when the host's answer arrives.
 */
public class CancelarListagemCuponsListener implements DialogInterface.OnCancelListener {

    public final ListarCuponsEstacionamento tarefa;

    public CancelarListagemCuponsListener(PagarTicketWPSActivity activity, ListarCuponsEstacionamento tarefa) {
        this.tarefa = tarefa;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        tarefa.cancelado = true;
    }
}
