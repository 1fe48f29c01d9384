/*
 * Tests WPS payment flows screen by screen against the provider server, as a host would start
 * them: ticket lookup, card payment typed in or saved, Pix, promotions, coupons and the statement.
 * It then checks the rules behind them, such as the minimum-payment exemption, banner visibility,
 * error branches, analytics and tracking. The setup answers every WPS listener call through a
 * reflection proxy, which records the method names and last arguments and returns a canned answer
 * per name. Flows move between screens by popping the next started intent with proxima and passing
 * results back with onActivityResult. Amounts on ticket objects are in cents, and screens show
 * them formatted in reais.
 */
package br.com.ralratro.mbframeworkestacionamento;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.*;
import java.util.concurrent.*;

import br.com.ralratro.mbframeworkestacionamento.modelo.*;
import br.com.ralratro.mbframeworkestacionamento.util.CardUtils;
import br.com.ralratro.mbframeworkestacionamento.util.FormatadorMoeda;
import servidor.ServidorProvedores;

/**
 * WPS jobs through the screens as a host starts them, against the stand-in (garage 1:
 * 100001 due R$ 22,00, 100002 R$ 12,00, 100004 no card), then the rules they rest on.
 */
public class WPSJobsTest extends TesteComServidor {

    /**
     * The server approves this card. The same number ending in 0000 is refused with "Transação
     * negada pela operadora do cartão.".
     */
    static final String CARTAO = "4111111111111111";
    /**
     * A coupon with no promotion, set as the applied coupon in the rule tests to change exemption
     * and banner results.
     */
    static final MBCupomEstacionamentoWPS CUPOM = new MBCupomEstacionamentoWPS("C", "Cupom", null);
    /** Host listener: the calls, the last arguments and answers by method name (a Runnable runs). */
    final List<String> chamadas = new CopyOnWriteArrayList<>();
    /**
     * Holds only the latest arguments for each method, because a later call with the same name
     * overwrites them.
     */
    final Map<String, Object[]> argumentos = new ConcurrentHashMap<>();
    /**
     * Any answer stored here is returned as is. A Runnable is also run first, which lets a test
     * act at the moment the host is called.
     */
    final Map<String, Object> respostas = new ConcurrentHashMap<>();
    /**
     * This same list object is stored as the cuponsDisponiveis answer, so tests that add or
     * replace coupons change what later calls return.
     */
    final ArrayList<MBCupomEstacionamentoWPS> cupons = new ArrayList<>();

    @Before
    public void garagem() {
        framework.setMBGaragemWPS(new MBGaragemWPS(1));
        respostas.put("cuponsDisponiveis", cupons);
        // Each call to the proxy records its method name. When no answer is stored, boolean
        // methods return false, String methods return the empty string and any other return type
        // gets null.
        framework.setWPSListener((MBFrameworkEstacionamentoWPSListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{MBFrameworkEstacionamentoWPSListener.class}, (p, m, a) -> {
                    chamadas.add(m.getName());
                    if (a != null) argumentos.put(m.getName(), a);
                    if (respostas.get(m.getName()) instanceof Runnable) ((Runnable) respostas.get(m.getName())).run();
                    Class<?> r = m.getReturnType();
                    return respostas.getOrDefault(m.getName(), r == boolean.class ? false : r == String.class ? "" : null);
                }));
    }

    /**
     * Counts every recorded call with that exact method name.
     */
    int vezes(String metodo) { return Collections.frequency(chamadas, metodo); }

    /** Waits for the next screen started and opens it. */
    <T extends Activity> T proxima(Class<T> tela) throws InterruptedException {
        // Waits, through aguardar with its ten-second limit, until some screen has been started,
        // then removes that intent from the queue. It checks the intent's class and builds the
        // screen from that same intent so the extras come through.
        var app = shadowOf((Application) context);
        aguardar(() -> app.peekNextStartedActivity() != null);
        Intent intent = app.getNextStartedActivity();
        assertEquals(tela.getName(), intent.getComponent().getClassName());
        return buildActivity(tela, intent).setup().get();
    }

    /**
     * The intent the screen passed to setResult, which is then handed to the caller's
     * onActivityResult.
     */
    static Intent resultado(Activity a) { return shadowOf(a).getResultIntent(); }
    static String t(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    static String aPagar(Activity a) { return t(a, R.id.controle_valor_a_pagar); }
    /**
     * Reads the standard message view of an AlertDialog.
     */
    static String msg(Dialog d) { return ((TextView) d.findViewById(android.R.id.message)).getText().toString(); }
    /**
     * Formats reais as the screen does, so reais(22) matches a ticket of 2200 cents.
     */
    static String reais(double v) { return FormatadorMoeda.formatar(v); }
    static boolean visivel(View v) { return v.getVisibility() == View.VISIBLE; }

    /**
     * Only starts the lookup. The answer arrives later, so callers wait for the payment screen or
     * for the error alert.
     */
    EstacionamentoWPSActivity consultar(String codigo) {
        var home = buildActivity(EstacionamentoWPSActivity.class).setup().get();
        ((EditText) home.findViewById(R.id.consulta_codigo_ticket)).setText(codigo);
        home.findViewById(R.id.consulta_bt_consultar).performClick();
        return home;
    }

    PagarTicketWPSActivity abrir(String codigo) throws InterruptedException {
        consultar(codigo);
        return proxima(PagarTicketWPSActivity.class);
    }

    /**
     * Idles the looper after the click so the work the button posts runs before the next
     * assertion.
     */
    static void clicar(Dialog d, int botao) {
        ((AlertDialog) d).getButton(botao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first child of the form's buttons wrapper is the pay button.
     */
    static void pagar(PagarTicketWPSActivity a) {
        ((ViewGroup) a.findViewById(R.id.pagamento_wraper_botoes_formulario)).getChildAt(0).performClick();
    }

    /**
     * The child at index 3 of the Pix form is its pay button.
     */
    static void pagarComPix(PagarTicketWPSActivity a) { a.pixFormLayout.getChildAt(3).performClick(); }

    /**
     * Fills every card field. The expiry "12/2030" reaches the request as "122030", and the
     * document is a CPF with valid check digits.
     */
    static void preencher(PagarTicketWPSActivity a, String numero) {
        a.grupoBandeiras.getChildAt(0).performClick();
        a.campoNumeroCartao.setText(numero);
        a.campoDataValidade.setText("12/2030");
        a.campoNomeTitular.setText("Maria");
        a.campoCodigoSeguranca.setText("123");
        a.campoDocumento.setText("52998224725");
    }

    /** Amount paid on the receipt that opens next. */
    String pago() throws Exception {
        // Opening the receipt consumes the started intent, so each payment's receipt can be read
        // once.
        return t(proxima(ComprovantePagamentoEstacionamentoActivity.class), R.id.comprovante_valor_pago);
    }

    String pagarCartao(PagarTicketWPSActivity a, boolean salvar) throws Exception {
        preencher(a, CARTAO);
        a.checkSalvarCartao.setChecked(salvar);
        pagar(a);
        return pago();
    }

    static void remover(PagarTicketWPSActivity a) throws Exception {
        a.findViewById(R.id.controle_valor_remover_cupom).performClick();
        // Waits until the amount is back to R$ 22,00, since the removal is answered
        // asynchronously. This helper therefore fits only tickets due R$ 22,00.
        aguardar(() -> aPagar(a).equals(reais(22)));
    }

    @Test
    public void inicioConsultaEReabrePixPendente() throws Exception {
        // An unknown code shows the server's not-found message on the start screen.
        var home = consultar("999999");
        aguardar(() -> home.alertaErro != null);
        assertEquals("Ticket não encontrado.", msg(home.alertaErro));

        var a = abrir("100001");
        assertEquals("100001", t(a, R.id.pagamento_numero_ticket));
        assertFalse(t(a, R.id.pagamento_entrada_ticket).isEmpty());
        assertTrue(t(a, R.id.placa_consultada).contains("ABC1D23"));
        assertEquals(reais(22), aPagar(a));

        var pendente = new PixTransaction();
        pendente.ticket = a.ticket;
        // A start screen given a pending Pix transaction with abrirTransacaoPendente opens the Pix
        // screen for a result.
        var inicio = buildActivity(EstacionamentoWPSActivity.class, new Intent()
                .putExtra("transacao_pix", pendente).putExtra("abrirTransacaoPendente", true)).setup();
        var host = inicio.get();
        Intent aberta = shadowOf(host).getNextStartedActivityForResult().intent;
        var pix = buildActivity(PagarTicketPixWPSActivity.class, aberta).setup().get();
        // Pressing back when nothing was paid closes the Pix screen without a confirmation dialog.
        // A cancelled result leaves the start screen open.
        pix.onBackPressed();
        assertTrue(pix.isFinishing() && pix.dialog == null);
        shadowOf(host).receiveResult(aberta, RESULT_CANCELED, resultado(pix));
        assertFalse(host.isFinishing());
        shadowOf((Application) context).clearNextStartedActivities();
        // The cleared queue makes the check after recreate see only intents started by the rebuilt
        // screen, and there must be none.
        inicio.recreate();
        assertNull("a rotation opens no second Pix screen", shadowOf((Application) context).getNextStartedActivity());
    }

    @Test
    public void pagaComCartaoDigitado() throws Exception {
        var a = abrir("100001");
        pagar(a);
        assertTrue(visivel(a.layoutErros));
        assertEquals(context.getString(R.string.mb_campos_cartao_vazios), msg(a.alertaErro));
        // Empty fields are rejected on the device, before the host is asked whether payment is
        // allowed.
        assertEquals(0, vezes("podePagarTicket"));

        preencher(a, CARTAO);
        // A non-empty answer from podePagarTicket blocks the payment. That text becomes the error
        // message and the host is told of the failure. The default answer "" lets the payment go
        // on.
        respostas.put("podePagarTicket", "Bloqueado.");
        pagar(a);
        aguardar(() -> vezes("erroAoRealizarPagamento") == 1);
        assertEquals("Bloqueado.", msg(a.alertaErro));

        respostas.remove("podePagarTicket");
        preencher(a, "4111111111110000");
        pagar(a);
        aguardar(() -> vezes("erroAoRealizarPagamento") == 2);
        assertEquals("Transação negada pela operadora do cartão.", msg(a.alertaErro));

        assertEquals(reais(22), pagarCartao(a, true));
        assertEquals("122030", a.paymentRequest.validade);
        assertEquals(1, vezes("sucessoAoRealizarPagamento"));
        Object[] pagamento = argumentos.get("sucessoAoRealizarPagamento");
        // The first and third arguments of the success call must be equal. The tenth must not be
        // "0".
        assertEquals("transaction date as the payment date", pagamento[2], pagamento[0]);
        assertNotEquals("0", pagamento[9]);
    }

    @Test
    public void pagaComCartaoSalvoEApagaOCartao() throws Exception {
        // Paying 100002 with the save box checked stores the card, so the next ticket opens with
        // the saved card and only its last four digits shown.
        pagarCartao(abrir("100002"), true);
        var a = abrir("100001");
        assertTrue(visivel(a.layoutCartaoSalvo) && !visivel(a.layoutCadastroCartao));
        assertEquals("XXXX-XXXX-XXXX-1111", t(a, R.id.pagamento_numero_cartao_mascarado));
        pagar(a);
        // The security-code prompt is a dialog fragment, so pending transactions are run before
        // looking up the latest dialog.
        a.getSupportFragmentManager().executePendingTransactions();
        Dialog codigo = ShadowDialog.getLatestDialog();
        ((EditText) codigo.findViewById(R.id.codigo_seguranca_dialog)).setText("123");
        clicar(codigo, BUTTON_POSITIVE);
        assertEquals(reais(22), pago());

        var b = abrir("100004");
        b.findViewById(R.id.pagamento_apagar_cartao).performClick();
        clicar(b.dialogo, BUTTON_POSITIVE);
        assertTrue(!visivel(b.layoutCartaoSalvo) && visivel(b.layoutCadastroCartao));
        // Once deletion is confirmed, the stored card for this client code becomes the empty
        // string, and the typed-card form returns.
        assertEquals("", CardUtils.getCartaoWps(context, "cliente-teste"));
    }

    @Test
    public void pagaComPix() throws Exception {
        var a = abrir("100001");
        // Eleven digits whose check digits fail are rejected by the Pix form with the
        // invalid-document message.
        a.pixDocumentField.setText("12345678900");
        pagarComPix(a);
        assertTrue(visivel(a.pixErrorLayout));
        assertEquals(context.getString(R.string.mb_cpf_cnpj_invalido), a.pixErrorText.getText().toString());

        a.pixDocumentField.setText("52998224725");
        pagarComPix(a);
        var pix = proxima(PagarTicketPixWPSActivity.class);
        assertTrue(t(pix, R.id.pix_codigo).startsWith("000201") && visivel(pix.findViewById(R.id.pix_validade)));
        pix.onBackPressed();
        // The negative button of the leave prompt keeps the Pix screen open.
        clicar(pix.dialog, BUTTON_NEGATIVE);
        assertFalse(pix.isFinishing());

        // Marks the transaction as paid directly on the server, the way an outside payment would.
        var c = (HttpURLConnection) new URL(framework.getEnderecoServidor() + "/wps/pix/" + pix.transacaoPix.idTransacao + "/pagar").openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        pix.onBackPressed();
        clicar(pix.dialog, BUTTON_POSITIVE);
        // When the cancelled result returns, the payment screen checks the transaction, finds it
        // paid, shows the success alert and then opens the receipt. The host is told of success
        // once.
        a.onActivityResult(110, RESULT_CANCELED, resultado(pix));
        aguardar(() -> a.alertDialog != null);
        assertEquals(context.getString(R.string.mb_ticket_pago_com_sucesso), msg(a.alertDialog));
        clicar(a.alertDialog, BUTTON_POSITIVE);
        assertEquals(reais(22), pago());
        assertEquals(1, vezes("sucessoAoRealizarPagamento"));
    }

    /** Banner, promotions list, its row: {list, promotion}. */
    Activity[] promocao(PagarTicketWPSActivity a, int linha) throws Exception {
        // The banner opens the promotions list. Once its adapter is loaded, clicking row linha
        // opens that promotion.
        a.discountBanner.performClick();
        var lista = proxima(ListarPromocoesEstacionamentoWPSActivity.class);
        aguardar(() -> lista.adapter != null);
        ((ListView) lista.findViewById(android.R.id.list)).performItemClick(null, linha, 0);
        return new Activity[]{lista, proxima(PromocaoEstacionamentoWPSActivity.class)};
    }

    /**
     * Passes the promotion's result to the list with request code 101, then the list's result to
     * the payment screen with 108, as the screens would pass them.
     */
    static void aplicar(PagarTicketWPSActivity a, Activity[] telas) {
        ((ListarPromocoesEstacionamentoWPSActivity) telas[0]).onActivityResult(101, RESULT_OK, resultado(telas[1]));
        a.onActivityResult(108, RESULT_OK, resultado(telas[0]));
    }

    void lerNota(PromocaoEstacionamentoWPSActivity p, String codigo) throws Exception {
        var leitor = proxima(BarcodeActivity.class);
        leitor.campoCodigo.setText(codigo);
        leitor.findViewById(R.id.barcode_bt_confirmar).performClick();
        // Cleared so that the wait below sees the dialog for this code rather than one from an
        // earlier read.
        p.dialog = null;
        p.onActivityResult(1, RESULT_OK, resultado(leitor));
        aguardar(() -> p.dialog != null);
    }

    @Test
    public void promocoes() throws Exception {
        var a = abrir("100001");
        var telas = promocao(a, 0);
        var p = (PromocaoEstacionamentoWPSActivity) telas[1];
        assertEquals("Cinema: R$ 5,00 de desconto", t(p, R.id.promocao_estacionamento_titulo));
        assertFalse(t(p, R.id.promocao_estacionamento_detalhes).isEmpty() || t(p, R.id.promocao_estacionamento_validade).isEmpty());
        p.findViewById(R.id.promocao_estacionamento_bt_regulamento).performClick();
        assertTrue(proxima(ExibirSiteActivity.class).getIntent().getStringExtra("url").endsWith("/regulamento/cinema"));
        p.findViewById(R.id.promocao_estacionamento_bt_utilizar_desconto).performClick();
        aguardar(p::isFinishing);
        aplicar(a, telas);
        // The first promotion takes R$ 5,00 off, so 22 becomes 17.
        assertEquals(reais(17), aPagar(a));
        remover(a);

        telas = promocao(a, 1);
        var n = (PromocaoEstacionamentoWPSActivity) telas[1];
        n.findViewById(R.id.promocao_estacionamento_bt_enviar_cupons).performClick();
        lerNota(n, "123");
        // A code that is not a fiscal receipt is rejected with a message, and the neutral button
        // closes it so another can be read.
        assertTrue(msg(n.dialog).startsWith("O código lido não é de um cupom fiscal."));
        clicar(n.dialog, BUTTON_NEUTRAL);
        lerNota(n, "https://nfce.example/qrcode?p=35250112345678000190650010000012341097720463|2");
        // A valid receipt adds to the running total, reported against the R$ 50,00 target.
        assertEquals("Notas fiscais válidas: R$ 32,90 de R$ 50,00.", msg(n.dialog));
        clicar(n.dialog, BUTTON_NEUTRAL);
        lerNota(n, "35250112345678000190650010000012351097799652");
        clicar(n.dialog, BUTTON_POSITIVE);
        aplicar(a, telas);
        // The second promotion brings the amount due to zero, which hides the card form. Removing
        // the promotion shows the form again.
        assertEquals(reais(0), aPagar(a));
        assertFalse(visivel(a.layoutDadosCartao));
        remover(a);
        assertTrue(visivel(a.layoutDadosCartao));
    }

    /** "adicionar cupom", then the first coupon listed. */
    ListarCuponsEstacionamentoWPSActivity cupom(PagarTicketWPSActivity a) throws Exception {
        a.findViewById(R.id.controle_valor_adicionar_cupom).performClick();
        var l = proxima(ListarCuponsEstacionamentoWPSActivity.class);
        // With an empty list nothing is clicked and no result is passed back, so only the list
        // screen is returned.
        if (!cupons.isEmpty()) {
            ((ListFragment) l.getSupportFragmentManager().findFragmentById(R.id.cupons_estacionamento_lista_frag))
                    .getListView().performItemClick(null, 0, 0);
            a.onActivityResult(109, RESULT_OK, resultado(l));
        }
        return l;
    }

    @Test
    public void cupons() throws Exception {
        framework.setAdicaoCupomAtivado(true);
        var a = abrir("100001");
        var vazia = cupom(a);
        assertTrue(visivel(vazia.findViewById(R.id.lista_vazia_layout)) && t(vazia, R.id.lista_vazia_texto).equals(context.getString(R.string.mb_nao_ha_cupons)));

        cupons.add(new MBCupomEstacionamentoWPS("C50", "Parceiro 50%", promocao(20, "PERCENTUAL")));
        cupom(a);
        // The 50% coupon halves 2200 cents to 1100, shown as R$ 11,00.
        aguardar(() -> aPagar(a).equals(reais(11)));
        remover(a);

        // With a minimum of 1500 cents, the 1100 left after the coupon is below it, so the screen
        // shows the exemption and R$ 0,00 and hides the card form. Paying still goes through to
        // the receipt and a success call.
        framework.setValorMinimoPagamentoComPromoWPS(1500);
        cupom(a);
        aguardar(() -> visivel(a.valueToPayView.textoIsencao));
        assertTrue(aPagar(a).equals(reais(0)) && !visivel(a.layoutDadosCartao));
        pagar(a);
        pago();
        assertEquals(1, vezes("sucessoAoRealizarPagamento"));
    }

    /** Nothing due (tariff-change coupon, host answers true) is paid only when the server records it. */
    @Test
    public void nadaAPagarSoContaComoPagoQuandoOServidorRegistra() throws Exception {
        framework.setAdicaoCupomAtivado(true);
        // The host answers true, so a tariff-change coupon that leaves nothing due still needs a
        // payment recorded on the server.
        respostas.put("deveRealizarPagamentoComIsencaoNaNovaTabela", true);
        cupons.add(new MBCupomEstacionamentoWPS("C12", "Lojista", promocao(12, "MUDANCA_TARIFA")));
        var a = abrir("100003");
        cupom(a);
        aguardar(() -> a.ticket.promocao != null && visivel(a.cardButtonsLayout));
        assertEquals(reais(0), aPagar(a));

        String servidor = framework.getEnderecoServidor();
        // The /recusa path makes the server refuse the first attempt. The host's error callback
        // restores the address, so the second attempt succeeds.
        framework.setEnderecoServidor(servidor + "/recusa");
        respostas.put("erroAoRealizarPagamento", (Runnable) () -> framework.setEnderecoServidor(servidor));
        pagar(a);
        String naoConfirmado = context.getString(R.string.mb_erro_conexao_pagar_ticket_consultado);
        // While the refusal stands, the screen shows the not-confirmed message and the host gets
        // no success call.
        aguardar(() -> a.alertaErro != null && msg(a.alertaErro).equals(naoConfirmado));
        assertEquals(0, vezes("sucessoAoRealizarPagamento"));

        pagar(a);
        assertEquals(reais(0), pago());
        assertEquals(1, vezes("sucessoAoRealizarPagamento"));
        var e = buildActivity(ExtratoWPSActivity.class).setup().get();
        aguardar(() -> e.adapter != null);
        // The statement lists the zero-amount payment once the server has recorded it.
        assertEquals(1, ((ListView) e.findViewById(android.R.id.list)).getCount());
    }

    @Test
    public void extrato() throws Exception {
        var e = buildActivity(ExtratoWPSActivity.class).setup().get();
        aguardar(() -> visivel(e.findViewById(R.id.lista_vazia_layout)));
        assertEquals(context.getString(R.string.mb_nao_ha_pagamento_extrato), t(e, R.id.lista_vazia_texto));

        // Saving is turned off so the card state does not carry into later steps. After
        // refreshing, the statement has one row, and opening it shows the R$ 12,00 receipt.
        pagarCartao(abrir("100002"), false);
        shadowOf(e).clickMenuItem(R.id.menu_bt_atualizar);
        aguardar(() -> e.adapter != null);
        ListView lista = e.findViewById(android.R.id.list);
        assertEquals(1, lista.getCount());
        lista.performItemClick(null, 0, 0);
        assertEquals(reais(12), pago());

        // When the refresh fails, the empty layout shows and the statement wrapper hides.
        framework.setEnderecoServidor("http://127.0.0.1:1");
        shadowOf(e).clickMenuItem(R.id.menu_bt_atualizar);
        aguardar(() -> visivel(e.findViewById(R.id.lista_vazia_layout)));
        assertFalse(visivel(e.findViewById(R.id.extrato_wrapper_layout)));
    }

    // Rules

    static PromocaoEstacionamentoWPS promocao(int id, String tipo) {
        // Builds a promotion that has only an id, a name and a type. The other fields are empty,
        // null, false or 0.
        return new PromocaoEstacionamentoWPS(id, "Promoção " + id, "", "", "", null, false, 0, tipo);
    }

    /** Payment screen for a ticket of R$ 22,00 with that amount due. */
    PagarTicketWPSActivity tela(int devido, PromocaoEstacionamentoWPS promocao, boolean erroDesconto) {
        // A ticket of 2200 cents with the amount due after promotion given separately, so the rule
        // tests need no server.
        var ticket = new TicketWPS();
        ticket.valor = 2200;
        ticket.valorComPromocao = devido;
        ticket.promocao = promocao;
        ticket.permitePagamentoCartao = ticket.possuiPromocoes = true;
        return buildActivity(PagarTicketWPSActivity.class, new Intent().putExtra("ticket", ticket)
                .putExtra("erroAoAplicarDesconto", erroDesconto)).setup().get();
    }

    /** Exemption shown; it must agree with isBelowMinimumPayment. */
    boolean isento(int devido, PromocaoEstacionamentoWPS promocao, boolean erroDesconto) {
        var a = tela(devido, promocao, erroDesconto);
        // The exemption text must be visible exactly when isBelowMinimumPayment is true.
        assertEquals(a.isBelowMinimumPayment(), visivel(a.valueToPayView.textoIsencao));
        return a.isBelowMinimumPayment();
    }

    @Test
    public void isencaoDoValorMinimo() {
        var cinema = promocao(10, "VALOR");
        framework.setValorMinimoPagamentoComPromoWPS(500);
        // With a minimum of 500 cents, 499 is exempt, and 500 is not because the comparison is
        // strict.
        assertTrue(isento(499, cinema, false));
        // Zero due is not treated as exempt.
        assertFalse(isento(500, cinema, false) || isento(0, cinema, false));
        // An amount below the minimum is not exempt when there is no promotion or when applying
        // the discount failed.
        assertFalse(isento(300, null, false) || isento(300, cinema, true));
        framework.setCupomEstacionamentoWPSAplicado(CUPOM);
        // An applied coupon counts as a promotion even when the ticket has none.
        assertTrue(isento(300, null, false));
        framework.setValorMinimoPagamentoComPromoWPS(0);
        // A minimum of 0 turns the exemption off.
        assertFalse(isento(300, cinema, false));
    }

    /**
     * Sets the promotion, the amount due and the error flag, then recomputes the banner and
     * reports whether it is visible.
     */
    static boolean banner(PagarTicketWPSActivity a, PromocaoEstacionamentoWPS promocao, int devido, boolean erro) {
        a.ticket.promocao = promocao;
        a.ticket.valorComPromocao = devido;
        a.discountError = erro;
        a.updateDiscountBanner();
        return visivel(a.discountBanner);
    }

    @Test
    public void regrasDoBanner() {
        respostas.put("textoBannerPromocoesDisponiveis", "Promoções");
        var a = tela(2200, null, false);
        var cinema = promocao(10, "VALOR");
        assertEquals("Promoções", t(a, R.id.descricao_promo_estacionamento));
        // The banner shows when no promotion is applied, when the promotion leaves the full 2200
        // due, or when the discount failed.
        assertTrue(banner(a, null, 2200, false) && banner(a, cinema, 2200, false) && banner(a, cinema, 1700, true));
        // The banner hides when a promotion has reduced the amount (1700 of 2200) without error,
        // and when a tariff-change promotion is applied.
        assertFalse(banner(a, cinema, 1700, false) || banner(a, promocao(12, "MUDANCA_TARIFA"), 2200, false));
        // Nothing due with no promotion also hides it.
        assertFalse(banner(a, null, 0, false));
        framework.setCupomEstacionamentoWPSAplicado(CUPOM);
        // An applied coupon, a ticket without promotions, or the banner's close button hides it
        // even at full price.
        assertFalse(banner(a, null, 2200, false));
        framework.setCupomEstacionamentoWPSAplicado(null);
        a.ticket.possuiPromocoes = false;
        assertFalse(banner(a, null, 2200, false));
        a.ticket.possuiPromocoes = true;
        a.findViewById(R.id.fechar_banner_descontos).performClick();
        assertFalse(banner(a, null, 2200, false));
    }

    @Test
    public void ramosDeErroDoPagamento() throws Exception {
        var a = abrir("100002");
        // Two screens are opened for the same ticket. After the first one pays, the second gets
        // the server's "Ticket já pago." refusal.
        var b = abrir("100002");
        pagarCartao(a, false);
        preencher(b, CARTAO);
        pagar(b);
        aguardar(() -> b.alertaErro != null);
        assertEquals("Ticket já pago.", msg(b.alertaErro));

        var c = abrir("100001");
        framework.setEnderecoServidor("http://127.0.0.1:1");
        preencher(c, CARTAO);
        pagar(c);
        String naoConfirmado = context.getString(R.string.mb_erro_conexao_pagar_ticket_consultado);
        // When the server cannot be reached, the screen shows the not-confirmed message, and the
        // host is told of the failure once.
        aguardar(() -> c.alertaErro != null && msg(c.alertaErro).equals(naoConfirmado));
        assertEquals(1, vezes("erroAoRealizarPagamento"));
    }

    @Test
    public void ramosDeErroDaConsultaEDasPromocoes() throws Exception {
        String servidor = framework.getEnderecoServidor();
        framework.setAdicaoCupomAtivado(true);
        // The coupon's promotion id 99 is not valid for this ticket. Its error shows under the
        // amount, R$ 22,00 stays due and the progress dialog closes.
        cupons.add(new MBCupomEstacionamentoWPS("C9", "Cupom vencido", promocao(99, "VALOR")));
        var a = abrir("100001");
        cupom(a);
        aguardar(() -> visivel(a.valueToPayView.textoErroDesconto) && !a.dialogProgresso.isShowing());
        assertEquals("Promoção não disponível para este ticket.", a.valueToPayView.textoErroDesconto.getText().toString());
        assertEquals(reais(22), aPagar(a));

        var ticket = new TicketWPS();
        ticket.codigo = "999999";
        // The promotions list for an unknown ticket reports the not-found message in a snackbar. A
        // failed refresh shows the no-internet layout.
        var lista = buildActivity(ListarPromocoesEstacionamentoWPSActivity.class, new Intent().putExtra("ticket", ticket)).setup().get();
        aguardar(() -> lista.findViewById(R.id.snackbar_text) != null);
        assertEquals("Ticket não encontrado.", t(lista, R.id.snackbar_text));
        framework.setEnderecoServidor("http://127.0.0.1:1");
        shadowOf(lista).clickMenuItem(R.id.menu_bt_atualizar);
        aguardar(() -> visivel(lista.findViewById(R.id.sem_internet_layout)));

        // A removal that cannot reach the server keeps the ticket, and its amount is paid.
        framework.setEnderecoServidor(servidor);
        cupons.set(0, new MBCupomEstacionamentoWPS("C50", "Parceiro 50%", promocao(20, "PERCENTUAL")));
        var b = abrir("100002");
        cupom(b);
        // The 50% coupon on R$ 12,00 leaves R$ 6,00.
        aguardar(() -> aPagar(b).equals(reais(6)));
        framework.setEnderecoServidor("http://127.0.0.1:1");
        b.findViewById(R.id.controle_valor_remover_cupom).performClick();
        aguardar(() -> b.alertaErro != null);
        // When the removal cannot reach the server, the coupon stays applied, and the later
        // payment charges the discounted R$ 6,00.
        assertEquals(context.getString(R.string.mb_erro_conexao_remover_cupom), msg(b.alertaErro));
        framework.setEnderecoServidor(servidor);
        assertEquals(reais(6), pagarCartao(b, false));
    }

    /** The events of a refused payment reach the host's analytics listener as the screen builds them. */
    @Test
    public void analiticaChegaAoHost() throws Exception {
        var eventos = new CopyOnWriteArrayList<String>();
        framework.setFirebaseListener((nome, p) -> eventos.add(nome + " " + texto(p)));
        var a = abrir("100001");
        preencher(a, "4111111111110000");
        pagar(a);
        aguardar(() -> vezes("erroAoRealizarPagamento") == 1);
        String negada = "Transação negada pela operadora do cartão.";
        // Four events arrive in this order: start, legacy action, result and legacy error. The
        // refusal text is carried in both the result and the error.
        assertEquals(List.of(
                "pagar_estacionamento_iniciado categoria=estacionamento ticket=100001 usou_placa=sim",
                "ga_evento acao=pagar categoria=pagar_estacionamento dimensao1=100001 dimensao2=sim",
                "pagar_estacionamento_concluido categoria=estacionamento isento_valor_pequeno=nao mensagem_erro=" + negada
                        + " sucesso=nao ticket=100001 usou_placa=sim",
                "ga_evento acao=erro_ao_validar_pagamento categoria=pagar_estacionamento dimensao1=100001 dimensao2=sim rotulo=" + negada),
                eventos);
    }

    /** Consultations and payment results go to the server only with a tracking id. */
    @Test
    public void rastreamentoVaiAoServidorSoComId() throws Exception {
        framework.setAdicaoCupomAtivado(true);
        cupons.add(new MBCupomEstacionamentoWPS("C50", "Parceiro 50%", promocao(20, "PERCENTUAL")));
        var a = abrir("100001");
        cupom(a);
        aguardar(() -> aPagar(a).equals(reais(11)));
        preencher(a, "4111111111110000");
        pagar(a);
        aguardar(() -> vezes("erroAoRealizarPagamento") == 1);

        // The first round ran without a tracking id. Only two events arrive after it is set, the
        // consultation the coupon triggers and the refused payment, which shows nothing from the
        // first round was sent.
        framework.setTrackingId("rastreio-1");
        cupom(a);
        preencher(a, "4111111111110000");
        pagar(a);
        aguardar(() -> ServidorProvedores.eventos().size() >= 2);
        assertEquals(2, ServidorProvedores.eventos().size());
        var consulta = ServidorProvedores.eventos().get(0);
        var pagamento = ServidorProvedores.eventos().get(1);
        // The last field is the failure flag: false for the consultation and true for the refused
        // payment.
        assertEquals("rastreio-1 consulta_ticket cliente-teste 100001 false", resumo(consulta));
        assertEquals("rastreio-1 pagamento_ticket cliente-teste 100001 true", resumo(pagamento));
        assertEquals("Transação negada pela operadora do cartão.", pagamento.get("mensagem").getAsString());
        assertTrue(pagamento.get("resposta").getAsString().contains("negada"));
    }

    /**
     * Joins the tracking id, type, client code, ticket and failure flag of a recorded event with
     * spaces.
     */
    static String resumo(com.google.gson.JsonObject e) {
        return String.join(" ", e.get("trackingId").getAsString(), e.get("tipo").getAsString(),
                e.get("codigoCliente").getAsString(), e.get("ticket").getAsString(), e.get("falha").getAsString());
    }
}
