package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;

/**
 * WebViewClient of the Nepos card page: once the page is open, leaving asks for confirmation; when
 * the page sends the WebView to the return URL (path ending in CAMINHO_RETORNO, query "token") the
 * screen closes with RESULT_OK and the card token as extra "token".
 */
public class ExibirSiteNeposWebViewClient extends ExibirSiteWebViewClient {

    public static final String CAMINHO_RETORNO = "/nepos/cartoes/retorno";

    public final ExibirSiteNeposActivity activityNepos;

    public ExibirSiteNeposWebViewClient(ExibirSiteNeposActivity activity) {
        super(activity);
        this.activityNepos = activity;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return verificarRetorno(activityNepos, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (verificarRetorno(activityNepos, url)) {
            view.stopLoading();
            return;
        }
        activityNepos.confirmarCancelamento = true;
        super.onPageStarted(view, url, favicon);
    }

    /**
     * True when url is the return URL; the screen then finishes with the token it carries (no
     * token: RESULT_CANCELED).
     */
    public static boolean verificarRetorno(ExibirSiteNeposActivity activity, String url) {
        Uri uri = url != null ? Uri.parse(url) : null;
        if (uri == null || uri.getPath() == null || !uri.getPath().endsWith(CAMINHO_RETORNO)) {
            return false;
        }
        if (!activity.isFinishing()) {
            String token = uri.getQueryParameter("token");
            activity.confirmarCancelamento = false;
            if (token == null || token.isEmpty()) {
                activity.setResult(ExibirSiteNeposActivity.RESULT_CANCELED);
            } else {
                Intent dados = new Intent();
                dados.putExtra("token", token);
                activity.setResult(ExibirSiteNeposActivity.RESULT_OK, dados);
            }
            activity.finish();
        }
        return true;
    }
}
