package br.com.ralratro.mbframeworkestacionamento;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebChromeClient of ExibirSiteActivity: moves the progress bar (max 100) with the page load.
 */
public class ExibirSiteWebChromeClient extends WebChromeClient {

    public final ExibirSiteActivity activity;

    public ExibirSiteWebChromeClient(ExibirSiteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        activity.progressBar.setProgress(newProgress);
    }
}
