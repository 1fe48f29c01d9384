package br.com.ralratro.mbframeworkestacionamento;

import android.os.CountDownTimer;

/**
 * Time limit of the Nepos card page: if the card is not registered within LIMITE while the screen
 * is visible, the registration is abandoned with RESULT_CANCELED.
 */
public class TimerCartao extends CountDownTimer {

    public static final long LIMITE = 10 * 60 * 1000;

    public final ExibirSiteNeposActivity activity;

    public TimerCartao(ExibirSiteNeposActivity activity) {
        super(LIMITE, LIMITE);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Only the end of the limit matters.
    }

    @Override
    public void onFinish() {
        if (activity.isFinishing()) {
            return;
        }
        activity.setResult(ExibirSiteNeposActivity.RESULT_CANCELED);
        activity.finish();
    }
}
