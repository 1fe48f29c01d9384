package br.com.ralratro.mbframeworkestacionamento;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient of ExibirSiteActivity: shows the progress bar while a page loads and enables the
 * back and forward buttons from the page history.
 */
public class ExibirSiteWebViewClient extends WebViewClient {

    public final ExibirSiteActivity activity;

    public ExibirSiteWebViewClient(ExibirSiteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        activity.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.progressBar.setVisibility(View.GONE);

        // Enabled buttons are drawn opaque, disabled ones at alpha 125 as set in onCreate.
        activity.botaoVoltar.setEnabled(view.canGoBack());
        activity.botaoVoltar.getBackground().setAlpha(view.canGoBack() ? 255 : 125);
        activity.botaoAvancar.setEnabled(view.canGoForward());
        activity.botaoAvancar.getBackground().setAlpha(view.canGoForward() ? 255 : 125);
    }
}
