/*
 * WebView screen built on ExibirSiteActivity. It hides the navigation buttons, swaps in its own
 * WebView client and runs two timers, TimerCartao and TimerAtualizacao, while the screen is
 * visible. Both timers restart on every resume and are cancelled on pause and destroy. When
 * confirmarCancelamento is true, back and up show a non-cancelable confirmation dialog instead of
 * leaving.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsHelper;
import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ExibirSiteNeposActivity extends ExibirSiteActivity {

    public static final int CODIGO_INICIAL = 0;
    public TimerCartao timerCartao;
    public TimerAtualizacao timerAtualizacao;
    public AlertDialog dialogo;
    public boolean confirmarCancelamento = false;

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout botoes = findViewById(R.id.webview_botoes);
        botoes.setVisibility(View.GONE);

        // Runs after super.onCreate, so it replaces the client installed there.
        webView.setWebViewClient(new ExibirSiteNeposWebViewClient(this));
    }

    @Override
    public final void onDestroy() {
        // The dialog is dismissed and both timers cancelled before super, so nothing fires or
        // leaks after the activity is gone.
        if (dialogo != null && dialogo.isShowing()) {
            dialogo.dismiss();
        }
        if (timerCartao != null) {
            timerCartao.cancel();
        }
        if (timerAtualizacao != null) {
            timerAtualizacao.cancel();
        }
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();

        AnalyticsHelper.registrarTela(this,
                getString(R.string.mb_ga_gravar_cartao),
                null,
                null
        );

        AnalyticsUtil.registrarTela(this,
                getString(R.string.mb_fb_sw_gravar_cartao)
        );

        // Each timer is created once and reused. Cancelling before start keeps a single countdown
        // of each running when resume repeats.
        if (timerCartao == null) {
            timerCartao = new TimerCartao(this);
        } else {
            timerCartao.cancel();
        }
        timerCartao.start();

        if (timerAtualizacao == null) {
            timerAtualizacao = new TimerAtualizacao(this);
        } else {
            timerAtualizacao.cancel();
        }
        timerAtualizacao.start();
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // With the flag set, up only shows the confirmation and returns false; otherwise it
        // finishes the screen and returns true.
        if (confirmarCancelamento) {
            dialogo = new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.mb_titulo_atencao)
                    .setMessage(R.string.mb_mensagem_cancelar_cadastro_cartao)
                    .setCancelable(false)
                    .setPositiveButton(R.string.mb_sim, new CancelarCadastroCartaoPositivoListener(this))
                    .setNegativeButton(R.string.mb_nao, new CancelarCadastroCartaoNegativoListener())
                    .setOnCancelListener(new CancelarCadastroCartaoCancelListener(this))
                    .create();
            dialogo.show();
            return false;
        }

        finish();
        return true;
    }

    @Override
    public final void onBackPressed() {
        // Matches onSupportNavigateUp: a confirmation dialog when the flag is set, the default
        // back behaviour otherwise.
        if (confirmarCancelamento) {
            dialogo = new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.mb_titulo_atencao)
                    .setMessage(R.string.mb_mensagem_cancelar_cadastro_cartao)
                    .setCancelable(false)
                    .setPositiveButton(R.string.mb_sim, new CancelarCadastroCartaoPositivoListener(this))
                    .setNegativeButton(R.string.mb_nao, new CancelarCadastroCartaoNegativoListener())
                    .setOnCancelListener(new CancelarCadastroCartaoCancelListener(this))
                    .create();
            dialogo.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onPause() {
        // Pausing stops both timers, and onResume restarts them from the beginning.
        if (timerCartao != null) {
            timerCartao.cancel();
        }
        if (timerAtualizacao != null) {
            timerAtualizacao.cancel();
        }
        super.onPause();
    }

}
