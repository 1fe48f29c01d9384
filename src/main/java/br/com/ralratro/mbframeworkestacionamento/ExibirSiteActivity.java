/*
 * Shows the page given by the intent's "url" extra in a WebView with JavaScript, DOM storage and
 * pinch zoom enabled. The title comes from the "titulo" extra or a default. Before loading, PDF
 * links are wrapped in the Google Docs viewer and addresses starting with "www" get an http
 * prefix. The refresh, back and forward methods take a View so they can act as click handlers, and
 * the WebView's pause and resume follow the activity.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

public class ExibirSiteActivity extends BaseActivity {

    public WebView webView;
    public String url;
    public ProgressBar progressBar;
    public ImageButton botaoVoltar;
    public ImageButton botaoAvancar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mb_webview_simples);

        webView = findViewById(R.id.webview_exibicao);

        progressBar = findViewById(R.id.webview_progress_nota);
        progressBar.setMax(100);

        botaoVoltar = findViewById(R.id.bt_voltar);
        botaoVoltar.setEnabled(false);
        // Back and forward start disabled and dimmed to alpha 125 of 255.
        botaoVoltar.getBackground().setAlpha(125);

        botaoAvancar = findViewById(R.id.bt_avancar);
        botaoAvancar.setEnabled(false);
        botaoAvancar.getBackground().setAlpha(125);


        Intent intent = getIntent();

        if (intent != null) {
            url = intent.getStringExtra("url");
            // The extension is the text after the last dot of the lowercased URL: "site.com/a.PDF"
            // gives "pdf" and gets the viewer prefix. An already wrapped URL is skipped, and no
            // dot (or a dot at index 0) gives an empty extension.
            if (!url.toLowerCase().startsWith("http://docs.google.com/gview?embedded=true&url=")) {
                String arquivo = url.toLowerCase();
                int index = arquivo.lastIndexOf('.');
                String ext = index > 0 ? arquivo.substring(index + 1) : "";
                if (ext.equals("pdf")) {
                    url = "http://docs.google.com/gview?embedded=true&url=" + url;
                }
            }

            if (url.toLowerCase().startsWith("www")) {
                url = "http://" + url;
            }

            String titulo = intent.getStringExtra("titulo");
            // A custom title installs the layout's toolbar as the action bar with an up arrow;
            // without the extra the default browser title is used.
            if (titulo != null) {
                Toolbar toolbar = findViewById(R.id.toolbar);

                if (toolbar != null) {
                    toolbar.setTitle(titulo);
                    setSupportActionBar(toolbar);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                } else {
                    Log.e("BaseActivity", "Não foi possivel configurar a toolbar, pois ela está null");
                }
            } else {
                setTituloActionBar(R.string.mb_actionbar_navegador);
            }

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setLoadWithOverviewMode(true);
            // A wide viewport with overview mode fits the page width to the screen.
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setDomStorageEnabled(true);

            webView.setWebViewClient(new ExibirSiteWebViewClient(this));

            webView.setWebChromeClient(new ExibirSiteWebChromeClient(this));

            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onPause() {
        webView.onPause();
        super.onPause();
    }

    public void atualizarPagina(View view) {
        webView.reload();
    }

    public void voltarPagina(View view) {
        webView.goBack();
    }

    public void proximaPagina(View view) {
        webView.goForward();
    }

}
