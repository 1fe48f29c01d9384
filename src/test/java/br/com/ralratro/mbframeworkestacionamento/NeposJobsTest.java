package br.com.ralratro.mbframeworkestacionamento;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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

    final List<String> host = new ArrayList<>();

    @Before
    public void garagem() {
        framework.setMBGaragemNepos(new MBGaragemNepos("EST1", "AGR1", 30));
        framework.setNeposListener((MBFrameworkEstacionamentoNeposListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{MBFrameworkEstacionamentoNeposListener.class}, (p, m, a) -> {
                    host.add(m.getName() + " " + a[a.length - 2]);
                    return null;
                }));
    }

    @Test
    public void inicioConsultaTicketEReabrePixPendente() throws Exception {
        PagarTicketNeposActivity pagar = consultar("900001");
        assertEquals("900001", pagar.ticketNumberView.getText().toString());
        assertTrue(pagar.ticketEntryView.getText().toString().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        assertEquals("R$ 9,00", pagar.ticketTariffView.getText().toString());

        EstacionamentoNeposActivity inicio = digitar("999999");
        aguardar(() -> inicio.alertaErro != null);
        assertEquals("Ticket não encontrado.", mensagem(inicio.alertaErro));

        TransacaoPixNepos pix = new TransacaoPixNepos();
        pix.ticket = pagar.ticket;
        pix.idTransacao = "PIX1";
        Intent pendente = new Intent(context, EstacionamentoNeposActivity.class)
                .putExtra("transacao_pix", pix).putExtra("abrirTransacaoPendente", true);
        EstacionamentoNeposActivity reaberta = Robolectric.buildActivity(EstacionamentoNeposActivity.class, pendente).setup().get();
        Intent tela = shadowOf(reaberta).getNextStartedActivityForResult().intent;
        assertEquals(PagarTicketPixNeposActivity.class.getName(), tela.getComponent().getClassName());
        assertEquals("PIX1", ((TransacaoPixNepos) tela.getParcelableExtra("transacao_pix")).idTransacao);
    }

    @Test
    public void cadastraCartaoNaPaginaDoParceiro() throws Exception {
        PagarTicketNeposActivity pagar = consultar("900001");
        assertEquals(View.VISIBLE, pagar.layoutCadastrarCartao.getVisibility());
        ExibirSiteNeposActivity site = abrirPaginaCartao(pagar);
        assertEquals(View.GONE, site.findViewById(R.id.webview_botoes).getVisibility());
        site.onBackPressed();
        responder(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(!site.isFinishing());

        cadastrarCartao(pagar, site, "4000000000001234");
        assertEquals(View.VISIBLE, pagar.layoutCartaoSalvo.getVisibility());
        assertEquals("**** 1234 (VISA)", pagar.campoCartaoMascarado.getText().toString());
    }

    @Test
    public void pagaComCartaoSalvo() throws Exception {
        PagarTicketNeposActivity pagar = consultar("900001");
        cadastrarCartao(pagar, abrirPaginaCartao(pagar), "4000000000001234");
        pagar.campoDocumentoCartao.setText("52998224725");
        clicar(pagar, R.string.mb_bt_pagar);
        aguardar(() -> shadowOf(pagar).peekNextStartedActivityForResult() != null);
        Intent pedido = shadowOf(pagar).getNextStartedActivityForResult().intent;
        ConfirmarPedidoNeposActivity confirmar = Robolectric.buildActivity(ConfirmarPedidoNeposActivity.class, pedido).setup().get();
        aguardarRelogio(confirmar::isFinishing);

        Intent recibo = shadowOf(confirmar).getNextStartedActivity();
        assertEquals(ReciboNeposActivity.class.getName(), recibo.getComponent().getClassName());
        assertEquals(6, ((PagamentoNepos) recibo.getParcelableExtra("recibo_nepos")).status);
        assertEquals(1, ExtratoLoader.carregarComprovantes(context, "cliente-teste", "AGR1", 30).size());
        assertTrue(host.toString(), host.contains("sucessoAoRealizarPagamentoNepos EST1"));
        shadowOf(pagar).receiveResult(pedido, shadowOf(confirmar).getResultCode(), null);
        assertTrue(pagar.isFinishing());

        PagarTicketNeposActivity outro = consultar("900002");
        clicar(outro, R.string.mb_bt_apagar_cartao);
        responder(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, outro.layoutCadastrarCartao.getVisibility());
        assertEquals(View.GONE, outro.layoutCartaoSalvo.getVisibility());
    }

    @Test
    public void pagaComPix() throws Exception {
        framework.setNeposListener(null);
        PagarTicketNeposActivity pagar = consultar("900002");
        pagar.campoDocumentoPix.setText("11222333000181");
        clicar(pagar, R.string.mb_bt_pagar_com_pix);
        aguardar(() -> shadowOf(pagar).peekNextStartedActivityForResult() != null);
        Intent pedido = shadowOf(pagar).getNextStartedActivityForResult().intent;
        TransacaoPixNepos pix = pedido.getParcelableExtra("transacao_pix");
        PagarTicketPixNeposActivity tela = Robolectric.buildActivity(PagarTicketPixNeposActivity.class, pedido).setup().get();
        assertEquals(pix.codigoPix, ((TextView) tela.findViewById(R.id.pix_codigo)).getText().toString());
        tela.onBackPressed();
        responder(DialogInterface.BUTTON_NEGATIVE);

        HttpURLConnection pagamento = (HttpURLConnection) new URL(framework.getEnderecoServidor() + "/nepos/pix/" + pix.idTransacao + "/pagar").openConnection();
        pagamento.setRequestMethod("POST");
        assertEquals(200, pagamento.getResponseCode());
        aguardarRelogio(tela::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
        PagamentoNepos recibo = shadowOf(tela).getNextStartedActivity().getParcelableExtra("recibo_nepos");
        assertEquals(2, recibo.tipoPagamento);
    }

    @Test
    public void extratoDoAparelho() throws Exception {
        ExtratoNeposActivity vazio = Robolectric.buildActivity(ExtratoNeposActivity.class).setup().get();
        assertEquals(View.VISIBLE, vazio.findViewById(R.id.lista_vazia_layout).getVisibility());

        ExtratoLoader.salvarPagamento(context, "cliente-teste", "AGR1", "NTX1", "900001", "2000-01-01T10:00:00", 1);
        ExtratoLoader.salvarPagamento(context, "outro", "AGR1", "NTX2", "900002", agora(), 1);
        ExtratoLoader.salvarPagamento(context, "cliente-teste", "AGR1", "NTX3", "900002", agora(), 2);
        ExtratoNeposActivity extrato = Robolectric.buildActivity(ExtratoNeposActivity.class).setup().get();
        ListView lista = extrato.findViewById(android.R.id.list);
        assertEquals(1, lista.getAdapter().getCount());
        shadowOf(lista).performItemClick(0);
        PagamentoNepos recibo = shadowOf(extrato).getNextStartedActivity().getParcelableExtra("recibo_nepos");
        assertEquals("NTX3", recibo.codigoTransacao);
    }

    static String agora() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US).format(new java.util.Date());
    }

    EstacionamentoNeposActivity digitar(String numero) {
        EstacionamentoNeposActivity inicio = Robolectric.buildActivity(EstacionamentoNeposActivity.class).setup().get();
        View tela = inicio.getSupportFragmentManager().findFragmentById(R.id.mb_estacionamento_container_frag).requireView();
        ((TextView) tela.findViewById(R.id.consulta_codigo_ticket)).setText(numero);
        tela.findViewById(R.id.consulta_bt_consultar).performClick();
        return inicio;
    }

    PagarTicketNeposActivity consultar(String numero) throws Exception {
        EstacionamentoNeposActivity inicio = digitar(numero);
        aguardar(() -> shadowOf(inicio).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(PagarTicketNeposActivity.class, shadowOf(inicio).getNextStartedActivity()).setup().get();
    }

    /** "Cadastrar cartão", "continuar" on the warning; the partner page opens and starts loading. */
    ExibirSiteNeposActivity abrirPaginaCartao(PagarTicketNeposActivity pagar) throws Exception {
        clicar(pagar, R.string.mb_bt_cadastrar_cartao);
        responder(DialogInterface.BUTTON_POSITIVE);
        aguardar(() -> shadowOf(pagar).peekNextStartedActivityForResult() != null);
        ExibirSiteNeposActivity site = Robolectric.buildActivity(ExibirSiteNeposActivity.class,
                shadowOf(pagar).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(site.webView).getWebViewClient().onPageStarted(site.webView, site.url, null);
        return site;
    }

    /** Posts the card on the partner page; its redirect goes to the WebViewClient, the result back. */
    void cadastrarCartao(PagarTicketNeposActivity pagar, ExibirSiteNeposActivity site, String numero) throws Exception {
        HttpURLConnection pagina = (HttpURLConnection) new URL(site.url).openConnection();
        pagina.setInstanceFollowRedirects(false);
        pagina.setDoOutput(true);
        pagina.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        pagina.getOutputStream().write(("titular=ANA&validade=12%2F2030&cvv=123&documento=52998224725&numero=" + numero).getBytes());
        WebViewClient cliente = shadowOf(site.webView).getWebViewClient();
        assertTrue(cliente.shouldOverrideUrlLoading(site.webView, pagina.getHeaderField("Location")));
        assertTrue(site.isFinishing());
        shadowOf(pagar).receiveResult(site.getIntent(), shadowOf(site).getResultCode(), shadowOf(site).getResultIntent());
        aguardarRelogio(() -> !pagar.progressDialog.isShowing());
    }

    static void clicar(Activity activity, int texto) {
        ArrayList<View> vistas = new ArrayList<>();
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String mensagem(AlertDialog dialogo) {
        return ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString();
    }

    /** As aguardar, moving the main looper's clock on by the poll interval each round. */
    static void aguardarRelogio(BooleanSupplier condicao) throws InterruptedException {
        aguardar(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VerificacaoPagamentoTimer.INTERVALO));
            return condicao.getAsBoolean();
        });
    }
}
