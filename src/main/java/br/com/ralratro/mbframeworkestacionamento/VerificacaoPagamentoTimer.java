package br.com.ralratro.mbframeworkestacionamento;

import android.os.CountDownTimer;

import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoConsultarPagamentoNepos;

/**
 * Poll timer of ConfirmarPedidoNeposActivity: every INTERVALO it counts an attempt, queries the
 * payment of the integration id (answer in the screen's callbacks) and restarts itself through
 * verificarPagamento(), which stops at 300 attempts. Without an id, verificarPagamento sends the
 * verification again instead.
 */
public class VerificacaoPagamentoTimer extends CountDownTimer {

    public static final long INTERVALO = 2000;

    public final ConfirmarPedidoNeposActivity activity;

    public VerificacaoPagamentoTimer(ConfirmarPedidoNeposActivity activity) {
        super(INTERVALO, INTERVALO);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Only the end of each interval matters.
    }

    @Override
    public void onFinish() {
        if (activity.isFinishing()) {
            return;
        }
        activity.tentativas++;
        // Without an integration id the verification failed, and verificarPagamento sends it again.
        if (activity.identificacaoIntegracao != null && !activity.identificacaoIntegracao.isEmpty()) {
            activity.consultaConexao = new ConexaoConsultarPagamentoNepos(activity, activity, activity.identificacaoIntegracao);
            activity.consultaConexao.executar();
        }
        activity.verificarPagamento();
    }
}
