package br.com.ralratro.mbframeworkestacionamento;

import android.os.CountDownTimer;

/**
 * Watches the Nepos card page every second while the screen is visible: a page that reaches the
 * return URL without a new load (script navigation) still ends the registration.
 */
public class TimerAtualizacao extends CountDownTimer {

    public static final long CICLO = 60 * 1000;
    public static final long INTERVALO = 1000;

    public final ExibirSiteNeposActivity activity;

    public TimerAtualizacao(ExibirSiteNeposActivity activity) {
        super(CICLO, INTERVALO);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (ExibirSiteNeposWebViewClient.verificarRetorno(activity, activity.webView.getUrl())) {
            activity.webView.stopLoading();
            cancel();
        }
    }

    @Override
    public void onFinish() {
        // One cycle ends; the watch goes on until onPause cancels it.
        start();
    }
}
