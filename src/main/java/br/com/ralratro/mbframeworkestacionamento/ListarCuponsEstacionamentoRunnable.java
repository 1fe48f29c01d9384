package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;

import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;

import java.util.ArrayList;

/**
 * Work of ListarCuponsEstacionamento: asks the WPS listener for its coupons in the background, then
 * on the main thread closes the progress and, unless cancelled, opens the coupon list for 109.
 */
public class ListarCuponsEstacionamentoRunnable implements Runnable {

    public final ListarCuponsEstacionamento tarefa;

    public ListarCuponsEstacionamentoRunnable(ListarCuponsEstacionamento tarefa) {
        this.tarefa = tarefa;
    }

    @Override
    public void run() {
        final PagarTicketWPSActivity activity = tarefa.activity;
        MBFrameworkEstacionamentoWPSListener listener = MBFrameworkEstacionamento.getInstance(activity).getWPSListener();
        ArrayList<MBCupomEstacionamentoWPS> lista = listener != null ? listener.cuponsDisponiveis(activity) : null;
        // No listener or no answer: the list screen shows its empty state.
        final ArrayList<MBCupomEstacionamentoWPS> cupons = lista != null ? lista : new ArrayList<MBCupomEstacionamentoWPS>();

        activity.runOnUiThread(() -> {
            if (tarefa.cancelado || activity.isFinishing()) {
                return;
            }
            if (activity.dialogProgresso != null && activity.dialogProgresso.isShowing()) {
                activity.dialogProgresso.dismiss();
            }
            Intent intent = new Intent(activity, ListarCuponsEstacionamentoWPSActivity.class);
            intent.putParcelableArrayListExtra("cuponsEstacionamento", cupons);
            activity.startActivityForResult(intent, 109);
        });
    }
}
