package br.com.ralratro.mbframeworkestacionamento;

import android.os.CountDownTimer;

import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaListener;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequisicaoValidacaoCartaoNepos;
import br.com.ralratro.mbframeworkestacionamento.util.CardUtils;

/**
 * Validation timer of a newly registered Nepos card: every INTERVALO it counts an attempt and asks
 * the server to validate the saved token (it is that request's listener). A validated card is
 * stored with the token and the screen redrawn; a card still in validation retries through
 * controlarTimer(), which gives up at 300 attempts; a refused card is dropped and the reason shown.
 */
public class ValidacaoCartaoTimer extends CountDownTimer implements ConsultaListener {

    public static final long INTERVALO = 2000;

    public final PagarTicketNeposActivity activity;

    public ValidacaoCartaoTimer(PagarTicketNeposActivity activity) {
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
        activity.tentativasValidacao++;
        MBFrameworkEstacionamento framework = MBFrameworkEstacionamento.getInstance(activity);
        String token = CardUtils.getPreferenciasNepos(activity).getString("CARTAOTOKEN", "");
        activity.requisicaoValidacaoCartao = new RequisicaoValidacaoCartaoNepos(activity, this, framework.getCodigoCliente(), token);
        activity.requisicaoValidacaoCartao.executar();
    }

    @Override
    public void onConsultaSucesso(ConexaoRequest request) {
        if (activity.isFinishing()) {
            return;
        }
        RequisicaoValidacaoCartaoNepos validacao = (RequisicaoValidacaoCartaoNepos) request;
        CardUtils.getPreferenciasNepos(activity).edit()
                .putString("CARTAOTOKENIZATIONID", validacao.tokenizationId)
                .putString("BANDEIRACARTAO", validacao.bandeira)
                .putString("CARTAOMASCARADO", validacao.cartaoMascarado)
                .putString("DOCUMENTO", validacao.documento)
                .commit();
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
        activity.atualizarTela();
    }

    @Override
    public void onConsultaErro(ConexaoRequest request) {
        if (activity.isFinishing()) {
            return;
        }
        if (request.erro.codigo != -422) {
            // Still in validation (-409) or not answered: try again.
            activity.controlarTimer();
            return;
        }
        CardUtils.getPreferenciasNepos(activity).edit().remove("CARTAOTOKEN").commit();
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
        activity.mostrarErro(activity, request.erro.getMensagem().isEmpty()
                ? activity.getString(R.string.mb_erro_tente_novamente) : request.erro.getMensagem());
    }
}
