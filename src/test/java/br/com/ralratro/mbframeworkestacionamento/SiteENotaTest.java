/*
 * Tests the page viewer and the invoice-text screen, each started by intent as the other screens
 * start it. The viewer test feeds page events to the Robolectric WebView shadow and checks the
 * progress bar, the back and forward buttons (enabled at alpha 255, disabled at alpha 125) and
 * reload. It also checks how the start URL is rewritten: PDF addresses are wrapped in a document
 * viewer and bare hosts get a scheme. The invoice test checks the trimmed text, the toolbar title
 * and the two analytics events the host receives, in order.
 */
package br.com.ralratro.mbframeworkestacionamento;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The page viewer (ExibirSiteActivity with its WebView and Chrome clients) and the invoice
 * text screen (NFEActivity), started with their extras as the other screens start them.
 */
public class SiteENotaTest extends TesteComServidor {

    /**
     * The prefix the viewer puts before PDF addresses. regrasDoEndereco compares whole URLs
     * against it.
     */
    static final String VISUALIZADOR = "http://docs.google.com/gview?embedded=true&url=";

    /**
     * A null title is a valid input here, and the screen then falls back to the navigator title
     * string.
     */
    ExibirSiteActivity site(String url, String titulo) {
        Intent intent = new Intent(context, ExibirSiteActivity.class).putExtra("url", url).putExtra("titulo", titulo);
        return Robolectric.buildActivity(ExibirSiteActivity.class, intent).setup().get();
    }

    /**
     * Reads the title from the Toolbar with id toolbar, so it works for both screens under test.
     */
    static String titulo(android.app.Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void siteCarregaEAcompanhaOHistorico() {
        ExibirSiteActivity a = site("http://127.0.0.1/regulamento", "Regulamento");
        var web = shadowOf(a.webView);
        assertEquals("http://127.0.0.1/regulamento", web.getLastLoadedUrl());
        assertEquals("Regulamento", titulo(a));
        // With no history at load time, both buttons start disabled and half transparent.
        assertFalse(a.botaoVoltar.isEnabled() || a.botaoAvancar.isEnabled());
        assertEquals(125, a.botaoVoltar.getBackground().getAlpha());
        assertEquals(125, a.botaoAvancar.getBackground().getAlpha());

        // The test calls the page-started and progress callbacks directly to check that the bar
        // becomes visible and follows the reported percentage.
        web.getWebViewClient().onPageStarted(a.webView, "http://127.0.0.1/regulamento", null);
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        web.getWebChromeClient().onProgressChanged(a.webView, 40);
        assertEquals(40, a.progressBar.getProgress());

        // The shadow keeps the history the engine would: two pages visited.
        web.pushEntryToHistory("http://127.0.0.1/regulamento");
        web.pushEntryToHistory("http://127.0.0.1/outra");
        // Makes the next loadUrl fire the started and finished callbacks. After the looper idles,
        // the bar reaches 100 and hides, and the two pushed history entries let the screen go back
        // but not forward.
        web.performSuccessfulPageLoadClientCallbacks();
        a.webView.loadUrl("http://127.0.0.1/outra");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, a.progressBar.getProgress());
        assertEquals(View.GONE, a.progressBar.getVisibility());
        assertTrue(a.botaoVoltar.isEnabled());
        assertEquals(255, a.botaoVoltar.getBackground().getAlpha());
        assertFalse(a.botaoAvancar.isEnabled());

        a.botaoVoltar.performClick();
        // After going back, the finished callback recomputes the buttons: back becomes disabled
        // and forward becomes enabled at full alpha.
        web.getWebViewClient().onPageFinished(a.webView, "http://127.0.0.1/regulamento");
        assertFalse(a.botaoVoltar.isEnabled());
        assertTrue(a.botaoAvancar.isEnabled());
        assertEquals(255, a.botaoAvancar.getBackground().getAlpha());

        a.findViewById(R.id.bt_atualizar).performClick();
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void regrasDoEndereco() {
        // The .pdf check ignores case, so ".PDF" is wrapped too.
        assertEquals(VISUALIZADOR + "http://x.com/doc/Regulamento.PDF", site("http://x.com/doc/Regulamento.PDF", null).url);
        // A query after ".pdf" keeps the URL unwrapped.
        assertEquals("http://x.com/a.pdf?x=1", site("http://x.com/a.pdf?x=1", null).url);
        // An address that already starts with the viewer prefix is not wrapped a second time.
        assertEquals(VISUALIZADOR + "http://x.com/a.pdf", site(VISUALIZADOR + "http://x.com/a.pdf", null).url);
        assertEquals(VISUALIZADOR + "www.x.com/a.pdf", site("www.x.com/a.pdf", null).url);
        ExibirSiteActivity semTitulo = site("www.x.com", null);
        assertEquals("http://www.x.com", semTitulo.url);
        assertEquals(context.getString(R.string.mb_actionbar_navegador), titulo(semTitulo));
    }

    @Test
    public void notaMostraOTextoEAvisaOHost() {
        List<String> eventos = new ArrayList<>();
        framework.setFirebaseListener((nome, parametros) -> eventos.add(nome + " " + texto(parametros)));
        NFEActivity a = Robolectric.buildActivity(NFEActivity.class,
                new Intent(context, NFEActivity.class).putExtra("nfe", "\n  NFC-e 123\n  Total R$ 22,00  \n")).setup().get();
        // Only the leading and trailing newlines and spaces are removed. The indentation inside
        // the text, before "Total", is kept.
        assertEquals("NFC-e 123\n  Total R$ 22,00", ((TextView) a.findViewById(R.id.nfe)).getText().toString());
        assertEquals(context.getString(R.string.mb_actionbar_nfe), titulo(a));
        // The legacy screen event comes first, followed by screen_view. Its null parameters are
        // dropped and the rest are sorted by key.
        assertEquals(List.of(
                "ga_tela tela=" + context.getString(R.string.mb_ga_comprovante_estacionamento_nfe),
                "screen_view screen_class=NFEActivity screen_name=" + context.getString(R.string.mb_fb_sw_comprovante_estacionamento_nfe_completa)),
                eventos);
    }
}
