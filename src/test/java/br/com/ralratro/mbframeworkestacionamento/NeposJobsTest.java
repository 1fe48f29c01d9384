/*
 * Covers the Nepos flows a host starts: consulting a ticket from the start screen, paying with a
 * card saved on the partner page or with Pix, reopening a pending Pix, and the device statement.
 * The host listener is a dynamic proxy that records each call in a list. Started screens are read
 * from the application's queue with iniciada, results are delivered with receiveResult, and
 * timer-driven polling is advanced by aguardarRelogio moving the main looper's clock.
 */
package br.com.ralratro.mbframeworkestacionamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import br.com.ralratro.mbframeworkestacionamento.modelo.MBGaragemNepos;
import br.com.ralratro.mbframeworkestacionamento.modelo.PagamentoNepos;
import br.com.ralratro.mbframeworkestacionamento.modelo.TransacaoPixNepos;
import br.com.ralratro.mbframeworkestacionamento.util.ExtratoLoader;

/**
 * The Nepos jobs through the screens a host starts, against the stand-in server. Robolectric's
 * WebView renders no page: the partner's card form is posted over HTTP as the page would, and its
 * redirect handed to the screen's WebViewClient as the WebView hands it.
 */
public class NeposJobsTest extends TesteComServidor {

    /**
     * Shared with the proxy listener, which appends one entry per callback.
     */
    final List<String> host = new ArrayList<>();

    @Before
    public void garagem() {
        // "AGR1" and 30 are the same values the statement is later loaded with. "EST1" is the
        // argument the success callback is expected to log.
        framework.setMBGaragemNepos(new MBGaragemNepos("EST1", "AGR1", 30));
        framework.setNeposListener(ouvinte(host));
    }

    /** A host listener that notes each call as "method argument-before-the-payment-type". */
    static MBFrameworkEstacionamentoNeposListener ouvinte(List<String> host) {
        // Every call, of any interface method, goes to the handler. The handler reads the
        // second-to-last argument, so each method recorded this way must take at least two
        // arguments. It returns null for each call.
        return (MBFrameworkEstacionamentoNeposListener) Proxy.newProxyInstance(NeposJobsTest.class.getClassLoader(),
                new Class[]{MBFrameworkEstacionamentoNeposListener.class}, (p, m, a) -> {
                    host.add(m.getName() + " " + a[a.length - 2]);
                    return null;
                });
    }

    @Test
    public void inicioConsultaTicketEReabrePixPendente() throws Exception {
        PagarTicketNeposActivity pagar = consultar("900001");
        assertEquals("900001", pagar.ticketNumberView.getText().toString());
        assertTrue(pagar.ticketEntryView.getText().toString().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        assertEquals("R$ 9,00", pagar.ticketTariffView.getText().toString());

        EstacionamentoNeposActivity inicio = digitar("999999");
        // An unknown ticket opens an error alert on the start screen instead of the payment
        // screen.
        aguardar(() -> inicio.alertaErro != null);
        assertEquals("Ticket não encontrado.", mensagem(inicio.alertaErro));

        TransacaoPixNepos pix = new TransacaoPixNepos();
        pix.ticket = pagar.ticket;
        pix.idTransacao = "PIX1";
        // Given a pending Pix transaction and this flag, the start screen opens the Pix screen
        // directly.
        Intent pendente = new Intent(context, EstacionamentoNeposActivity.class)
                .putExtra("transacao_pix", pix).putExtra("abrirTransacaoPendente", true);
        var telaInicio = Robolectric.buildActivity(EstacionamentoNeposActivity.class, pendente).setup();
        Intent tela = iniciada(PagarTicketPixNeposActivity.class);
        assertEquals("PIX1", ((TransacaoPixNepos) tela.getParcelableExtra("transacao_pix")).idTransacao);
        telaInicio.recreate();
        // After recreate() no further start is queued, so the pending Pix opens only once per
        // screen.
        assertNull("a rotation opens no second Pix screen", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void cadastraCartaoNaPaginaDoParceiro() throws Exception {
        PagarTicketNeposActivity pagar = consultar("900001");
        assertEquals(View.VISIBLE, pagar.layoutCadastrarCartao.getVisibility());
        ExibirSiteNeposActivity site = abrirPaginaCartao(pagar);
        assertEquals(View.GONE, site.findViewById(R.id.webview_botoes).getVisibility());
        site.onBackPressed();
        // Back on the partner page asks for confirmation. The negative answer keeps the page open.
        assertEquals(site.getString(R.string.mb_mensagem_cancelar_cadastro_cartao), mensagem(site.dialogo));
        responder(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(site.isFinishing());

        cadastrarCartao(pagar, site, "4000000000001234");
        assertEquals(View.VISIBLE, pagar.layoutCartaoSalvo.getVisibility());
        // The saved card shows as its last four digits followed by the brand.
        assertEquals("**** 1234 (VISA)", pagar.campoCartaoMascarado.getText().toString());
    }

    @Test
    public void pagaComCartaoSalvo() throws Exception {
        PagarTicketNeposActivity pagar = consultar("900001");
        cadastrarCartao(pagar, abrirPaginaCartao(pagar), "4000000000001234");
        // A CPF whose check digits are valid.
        pagar.campoDocumentoCartao.setText("52998224725");
        clicar(pagar, R.string.mb_bt_pagar);
        Intent pedido = iniciada(ConfirmarPedidoNeposActivity.class);
        ConfirmarPedidoNeposActivity confirmar = Robolectric.buildActivity(ConfirmarPedidoNeposActivity.class, pedido).setup().get();
        // The confirmation screen finishes only after its timer polls, so the clock is moved on
        // until it does.
        aguardarRelogio(confirmar::isFinishing);

        Intent recibo = iniciada(ReciboNeposActivity.class);
        PagamentoNepos pagamento = recibo.getParcelableExtra("recibo_nepos");
        // 6 is the status the test server gives this approved card payment.
        assertEquals(6, pagamento.status);
        ReciboNeposActivity tela = Robolectric.buildActivity(ReciboNeposActivity.class, recibo).setup().get();
        assertEquals(pagamento.codigoTransacao, ((TextView) tela.findViewById(R.id.recibo_transacao)).getText().toString());
        // The payment is stored on the device for this client, garage and window, which is what
        // the statement reads.
        assertEquals(1, ExtratoLoader.carregarComprovantes(context, "cliente-teste", "AGR1", 30).size());
        assertTrue(host.toString(), host.contains("sucessoAoRealizarPagamentoNepos EST1"));
        shadowOf(pagar).receiveResult(pedido, shadowOf(confirmar).getResultCode(), null);
        assertTrue(pagar.isFinishing());

        // The card stays saved across tickets, so a second ticket can delete it.
        PagarTicketNeposActivity outro = consultar("900002");
        clicar(outro, R.string.mb_bt_apagar_cartao);
        responder(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, outro.layoutCadastrarCartao.getVisibility());
        assertEquals(View.GONE, outro.layoutCartaoSalvo.getVisibility());
    }

    @Test
    public void pagaComPix() throws Exception {
        // The rest of the test runs with no Nepos listener set.
        framework.setNeposListener(null);
        PagarTicketPixNeposActivity semDados = Robolectric.buildActivity(PagarTicketPixNeposActivity.class).setup().get();
        semDados.onBackPressed();
        // Without extras the screen has no pending transaction, yet back still warns that the
        // payment is not confirmed.
        assertEquals("no extras: not a pending transaction", semDados.getString(R.string.mb_aviso_pagamento_nao_confirmado_nepos), mensagem(semDados.dialog));
        PagarTicketNeposActivity pagar = consultar("900002");
        pagar.campoDocumentoPix.setText("11222333000181");
        clicar(pagar, R.string.mb_bt_pagar_com_pix);
        Intent pedido = iniciada(PagarTicketPixNeposActivity.class);
        TransacaoPixNepos pix = pedido.getParcelableExtra("transacao_pix");
        PagarTicketPixNeposActivity tela = Robolectric.buildActivity(PagarTicketPixNeposActivity.class, pedido).setup().get();
        assertEquals(pix.codigoPix, ((TextView) tela.findViewById(R.id.pix_codigo)).getText().toString());
        tela.onBackPressed();
        assertEquals(tela.getString(R.string.mb_aviso_pagamento_nao_confirmado_nepos), mensagem(tela.dialog));
        responder(DialogInterface.BUTTON_NEGATIVE);

        // Marks the Pix transaction as paid on the test server, which is what the screen's polling
        // detects.
        HttpURLConnection pagamento = (HttpURLConnection) new URL(framework.getEnderecoServidor() + "/nepos/pix/" + pix.idTransacao + "/pagar").openConnection();
        pagamento.setRequestMethod("POST");
        assertEquals(200, pagamento.getResponseCode());
        aguardarRelogio(tela::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
        assertEquals(PagarTicketPixNeposFragment.TIPO_PAGAMENTO_PIX, ((PagamentoNepos) iniciada(ReciboNeposActivity.class).getParcelableExtra("recibo_nepos")).tipoPagamento);
        shadowOf(pagar).receiveResult(pedido, Activity.RESULT_OK, null);
        assertTrue(pagar.isFinishing());
    }

    @Test
    public void extratoDoAparelho() throws Exception {
        ExtratoNeposActivity vazio = Robolectric.buildActivity(ExtratoNeposActivity.class).setup().get();
        assertTrue(vazio.findViewById(R.id.lista_vazia_texto).isShown());
        assertEquals(vazio.getString(R.string.mb_nao_ha_pagamento_extrato), ((TextView) vazio.findViewById(R.id.lista_vazia_texto)).getText().toString());

        // Of these three payments only NTX3 should be listed: NTX1 carries an old timestamp and
        // NTX2 belongs to another client.
        ExtratoLoader.salvarPagamento(context, "cliente-teste", "AGR1", "NTX1", "900001", "2000-01-01T10:00:00", 1);
        ExtratoLoader.salvarPagamento(context, "outro", "AGR1", "NTX2", "900002", agora(), 1);
        ExtratoLoader.salvarPagamento(context, "cliente-teste", "AGR1", "NTX3", "900002", agora(), PagarTicketPixNeposFragment.TIPO_PAGAMENTO_PIX);
        ExtratoNeposActivity extrato = Robolectric.buildActivity(ExtratoNeposActivity.class).setup().get();
        ListView lista = extrato.findViewById(android.R.id.list);
        assertEquals(1, lista.getAdapter().getCount());
        shadowOf(lista).performItemClick(0);
        assertEquals("NTX3", ((PagamentoNepos) iniciada(ReciboNeposActivity.class).getParcelableExtra("recibo_nepos")).codigoTransacao);
    }

    static String agora() {
        // Same pattern as the stored timestamps. Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }

    EstacionamentoNeposActivity digitar(String numero) {
        EstacionamentoNeposActivity inicio = Robolectric.buildActivity(EstacionamentoNeposActivity.class).setup().get();
        // The consultation form lives in a fragment. requireView throws if that fragment has no
        // view.
        View tela = inicio.getSupportFragmentManager().findFragmentById(R.id.mb_estacionamento_container_frag).requireView();
        ((TextView) tela.findViewById(R.id.consulta_codigo_ticket)).setText(numero);
        tela.findViewById(R.id.consulta_bt_consultar).performClick();
        return inicio;
    }

    PagarTicketNeposActivity consultar(String numero) throws Exception {
        // A successful consultation starts the payment screen, which iniciada picks up.
        digitar(numero);
        return Robolectric.buildActivity(PagarTicketNeposActivity.class, iniciada(PagarTicketNeposActivity.class)).setup().get();
    }

    /** "Cadastrar cartão", "continuar" on the warning; the partner page opens and starts loading. */
    ExibirSiteNeposActivity abrirPaginaCartao(PagarTicketNeposActivity pagar) throws Exception {
        clicar(pagar, R.string.mb_bt_cadastrar_cartao);
        responder(DialogInterface.BUTTON_POSITIVE);
        ExibirSiteNeposActivity site = Robolectric.buildActivity(ExibirSiteNeposActivity.class,
                iniciada(ExibirSiteNeposActivity.class)).setup().get();
        // The page start is handed to the client by hand, as a WebView would do when loading
        // begins.
        shadowOf(site.webView).getWebViewClient().onPageStarted(site.webView, site.url, null);
        return site;
    }

    /** Posts the card on the partner page; its redirect goes to the WebViewClient, the result back. */
    void cadastrarCartao(PagarTicketNeposActivity pagar, ExibirSiteNeposActivity site, String numero) throws Exception {
        HttpURLConnection pagina = (HttpURLConnection) new URL(site.url).openConnection();
        // Redirects are not followed, so the Location header can be handed to the client.
        pagina.setInstanceFollowRedirects(false);
        pagina.setDoOutput(true);
        pagina.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        pagina.getOutputStream().write(("titular=ANA&validade=12%2F2030&cvv=123&documento=52998224725&numero=" + numero).getBytes());
        WebViewClient cliente = shadowOf(site.webView).getWebViewClient();
        // The client takes over the redirect, returning true, and finishes the page with a result.
        assertTrue(cliente.shouldOverrideUrlLoading(site.webView, pagina.getHeaderField("Location")));
        assertTrue(site.isFinishing());
        // The page's intent serves as the request that the payment screen answers.
        shadowOf(pagar).receiveResult(site.getIntent(), shadowOf(site).getResultCode(), shadowOf(site).getResultIntent());
        // The payment screen then reloads the card behind a progress dialog, so the test waits
        // until that dialog closes.
        aguardarRelogio(() -> !pagar.progressDialog.isShowing());
    }

    /** The last screen started, once it is one of the given class. */
    static Intent iniciada(Class<?> tela) throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // peek leaves the intent in the queue. A screen of another class at the head keeps the
        // wait going until someone consumes it.
        aguardar(() -> app.peekNextStartedActivity() != null
                && tela.getName().equals(app.peekNextStartedActivity().getComponent().getClassName()));
        return app.getNextStartedActivity();
    }

    static void clicar(Activity activity, int texto) {
        ArrayList<View> vistas = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text case-insensitively and by substring, so the loop keeps
        // only a Button whose text is exactly equal.
        activity.getWindow().getDecorView().findViewsWithText(vistas, activity.getString(texto), View.FIND_VIEWS_WITH_TEXT);
        for (View vista : vistas) {
            if (vista instanceof Button && ((Button) vista).getText().toString().equals(activity.getString(texto))) {
                vista.performClick();
                return;
            }
        }
        throw new AssertionError("Sem botão " + activity.getString(texto));
    }

    static void responder(int botao) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(botao).performClick();
        // Runs the posted click handler before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String mensagem(AlertDialog dialogo) {
        return ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString();
    }

    /** As aguardar, moving the main looper's clock on by the poll interval each round. */
    static void aguardarRelogio(BooleanSupplier condicao) throws InterruptedException {
        aguardar(() -> {
            // The clock moves by the timer's own interval, so each round lets the payment check
            // fire once more.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VerificacaoPagamentoTimer.INTERVALO));
            return condicao.getAsBoolean();
        });
    }
}
