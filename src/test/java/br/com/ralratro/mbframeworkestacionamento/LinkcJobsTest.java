/*
 * Drives the Linkc payment screens under Robolectric against the test server that TesteComServidor
 * provides. Each test consults a ticket through ConsultaCupomTask, opens PagarTicketLinkcActivity
 * with it, then clicks views and dialog buttons and checks the texts shown and what the Host
 * listener recorded. Results between screens are handed on by calling onActivityResult by hand,
 * since nothing delivers them here. Asynchronous steps are awaited with aguardar on a condition,
 * and dialog clicks idle the main looper. Saved-card preferences written by one payment carry over
 * to the next abrir call in the same test.
 */
package br.com.ralratro.mbframeworkestacionamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaCupomTask;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaListener;
import br.com.ralratro.mbframeworkestacionamento.conexao.PagamentoLinkcRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.CupomFiscal;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBGaragemLinkc;
import br.com.ralratro.mbframeworkestacionamento.modelo.PromocaoEstacionamentoLinkc;
import br.com.ralratro.mbframeworkestacionamento.modelo.ReciboPagamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.Ticket;
import br.com.ralratro.mbframeworkestacionamento.util.CardUtils;

/**
 * Linkc jobs as a user meets them: the host consults a ticket at the stand-in and opens the payment
 * screen with it as "ticketLinkc"; the user then types and presses buttons.
 */
public class LinkcJobsTest extends TesteComServidor {

    /** The host app: records what the library tells it. */
    static class Host implements MBFrameworkEstacionamentoLinkcListener {
        /**
         * recusa is what podePagarTicketLinkc returns: null lets the payment proceed, while a text
         * blocks it and is shown as the dialog message. banner and nota are handed back to the
         * library unchanged. erro, transacao and centavos are filled by the callbacks.
         */
        String recusa, banner = "", nota = "", erro, transacao;
        /**
         * -1 marks that no successful payment has been reported yet.
         */
        int centavos = -1;

        public String podePagarTicketLinkc(Context c, String t) { return recusa; }
        /**
         * pagar waits for transacao to become non-null. The amount arrives in cents, so R$ 14,00
         * comes in as 1400.
         */
        public void sucessoAoRealizarPagamentoLinkcDoTicket(String id, String d, String b, String a, int valor, String g, String cg, int tp) { transacao = id; centavos = valor; }
        public void erroAoRealizarPagamentoLinkcDoTicket(String t, String m) { erro = m; }
        public void erroAoRealizarConsultaLinkcDoTicket(String t, String m) { }
        public String textoBannerPromocoesDisponiveis(String t, String g) { return banner; }
        public void cartaoLinkcGravadoComBandeira(String b, String d) { }
        public void sucessoAoExibirComprovanteLinkc(Activity a) { }
        public String envioNotaFiscal(Context c, String t, String g, int p) { return nota; }
    }

    /**
     * JUnit builds a fresh test instance for each test method, so every test starts with a clean
     * Host.
     */
    Host host = new Host();

    /**
     * Runs before each test, so every screen finds both a garage and the host listener already set
     * on the framework.
     */
    @Before
    public void configurarLinkc() {
        framework.setMBGaragemLinkc(new MBGaragemLinkc("Shopping Centro"));
        framework.setLinkcListener(host);
    }

    Ticket consultar(String numero) throws InterruptedException {
        // A one-element array lets the anonymous listener store its answer, because a captured
        // local cannot be reassigned.
        Object[] r = new Object[1];
        new ConsultaCupomTask(context, new ConsultaListener() {
            public void onConsultaSucesso(ConexaoRequest req) { r[0] = req.resultado; }
            public void onConsultaErro(ConexaoRequest req) { r[0] = req.erro; }
        }, numero, 0, (String) null).executar();
        // Either callback ends the wait. On the error path the stored object is the request's
        // error, so the cast below fails and so does the test.
        aguardar(() -> r[0] != null);
        return (Ticket) r[0];
    }

    PagarTicketLinkcActivity abrir(String numero) throws InterruptedException {
        Intent i = new Intent(context, PagarTicketLinkcActivity.class).putExtra("ticketLinkc", consultar(numero));
        // setup() takes the screen through create, start and resume, so its views are already
        // filled when it is returned.
        return Robolectric.buildActivity(PagarTicketLinkcActivity.class, i).setup().get();
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void telaDePagamento() throws Exception {
        host.banner = "Ganhe desconto com suas notas";
        PagarTicketLinkcActivity a = abrir("5501");
        assertEquals("5501", texto(a, R.id.pagamento_numero_ticket));
        // The entry time must show as dd/MM/yyyy HH:mm. Only the pattern is checked, because the
        // time depends on when the server builds the ticket.
        assertTrue(texto(a, R.id.pagamento_entrada_ticket).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        assertEquals("R$ 14,00", texto(a, R.id.controle_tarifa_valor));
        assertTrue(a.findViewById(R.id.banner_descontos_estacionamento_include).isShown());
        assertEquals(host.banner, texto(a, R.id.descricao_promo_estacionamento));
        // recreate() imitates a configuration change. The tariff must still show afterwards, so
        // the ticket has to survive the rebuilt screen.
        a = Robolectric.buildActivity(PagarTicketLinkcActivity.class, a.getIntent()).setup().recreate().get();
        assertEquals("a rotation keeps the ticket", "R$ 14,00", texto(a, R.id.controle_tarifa_valor));
    }

    /**
     * Fiscal coupon codes known to the test server. The assertion further down shows that
     * CUPOM_ANTIGO is rejected as issued before the ticket's entry.
     */
    static final String CUPOM_45 = "35250111222333000181650010000043211342179994";
    static final String CUPOM_ANTIGO = "35250111222333000181650010000009901078398102";

    static void clicar(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * The pay button is found by position, as the first child of the button wrapper, so reordering
     * that layout breaks every test that pays.
     */
    static void botaoPagar(Activity a) {
        ((ViewGroup) a.findViewById(R.id.pagamento_wraper_botoes_formulario)).getChildAt(0).performClick();
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    static void botao(Dialog d, int qual) {
        ((AlertDialog) d).getButton(qual).performClick();
        // The dialog posts the click to the main looper, so idling runs the handler before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String mensagem() {
        // Reads the most recently shown dialog. It must be an AlertDialog-style dialog that has a
        // message view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    void preencherCartao(PagarTicketLinkcActivity a, String numero) {
        // Selecting the first brand radio and giving an expiry far in the future leave the card
        // number as the only field the tests vary.
        a.grupoBandeiras.getChildAt(0).performClick();
        a.campoNumeroCartao.setText(numero);
        a.campoDataValidade.setText("12/2040");
        a.campoNomeTitular.setText(" Maria Silva ");
        a.campoCodigoSeguranca.setText("123");
    }

    /** Pays with a typed card and returns the receipt screen the payment opened. */
    ReciboLinkcActivity pagar(PagarTicketLinkcActivity a) throws InterruptedException {
        // transacao is cleared first, so the wait sees this payment's callback and not one left
        // over from an earlier payment.
        host.transacao = null;
        botaoPagar(a);
        aguardar(() -> host.transacao != null);
        // getNextStartedActivity removes the intent from the queue, so only one caller can read
        // it.
        Intent recibo = shadowOf(a).getNextStartedActivity();
        assertEquals(ReciboLinkcActivity.class.getName(), recibo.getComponent().getClassName());
        return Robolectric.buildActivity(ReciboLinkcActivity.class, recibo).setup().get();
    }

    @Test
    public void pagamentoComCartaoDigitado() throws Exception {
        PagarTicketLinkcActivity a = abrir("5501");
        // With the form still empty, pressing pay shows the error layout and a dialog, and no
        // request is sent.
        botaoPagar(a);
        assertTrue(a.layoutErros.isShown());
        assertTrue(a.textoErroCartao.getText().length() > 0);
        assertEquals(a.getString(R.string.mb_campos_cartao_vazios), mensagem());

        preencherCartao(a, "4111111111111111");
        host.recusa = "Limite de pagamentos atingido";
        botaoPagar(a);
        // A host refusal also reaches erroAoRealizarPagamentoLinkcDoTicket, which is what sets
        // host.erro.
        aguardar(() -> host.erro != null);
        assertEquals(host.recusa, mensagem());

        host.recusa = null;
        // The server declines this card number, so the screen shows the operator's refusal text.
        a.campoNumeroCartao.setText("4111111111110000");
        botaoPagar(a);
        aguardar(() -> "Transação negada pela operadora do cartão.".equals(mensagem()));
        a.campoNumeroCartao.setText("4111111111111111");
        ReciboLinkcActivity r = pagar(a);
        // After a successful payment the payment screen finishes and the receipt screen takes its
        // place.
        assertTrue(a.isFinishing());
        // 1400 cents matches the R$ 14,00 tariff of ticket 5501.
        assertEquals(1400, host.centavos);
        assertEquals("R$ 14,00", texto(r, R.id.recibo_valor));
        assertEquals("Shopping Centro", texto(r, R.id.recibo_estacionamento));
        assertTrue(r.findViewById(R.id.recibo_aviso_sucesso).isShown());
    }

    @Test
    public void cartaoSalvo() throws Exception {
        PagarTicketLinkcActivity a = abrir("5501");
        preencherCartao(a, "4111111111111111");
        // Checking this box stores the card, so the next abrir call shows the saved-card layout
        // and hides the form.
        a.checkSalvarCartao.setChecked(true);
        pagar(a);

        PagarTicketLinkcActivity b = abrir("5502");
        assertTrue(b.layoutCartaoSalvo.isShown());
        assertTrue(!b.layoutCadastroCartao.isShown());
        // Only the last four digits of the stored card remain visible.
        assertEquals("XXXX-XXXX-XXXX-1111", b.textoCartaoMascarado.getText().toString());
        host.transacao = null;
        botaoPagar(b);
        // With a saved card, pressing pay opens a dialog asking for the security code. Idling lets
        // that dialog show first.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.codigo_seguranca_dialog)).setText("321");
        botao(d, DialogInterface.BUTTON_POSITIVE);
        aguardar(() -> host.transacao != null);
        // 2200 cents is the tariff of ticket 5502, which proves the saved card was charged for the
        // second ticket.
        assertEquals(2200, host.centavos);

        PagarTicketLinkcActivity c = abrir("5504");
        assertTrue(c.layoutCartaoSalvo.isShown());
        clicar(c, R.id.pagamento_apagar_cartao);
        botao(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(c.layoutCadastroCartao.isShown());
        assertTrue(!c.layoutCartaoSalvo.isShown());
        // Confirming the delete empties the stored card for the test client id, not just the
        // layout.
        assertEquals("", CardUtils.getCartaoLinkc(c, "cliente-teste"));
    }

    @Test
    public void promocoesComCuponsFiscais() throws Exception {
        PagarTicketLinkcActivity a = abrir("5501");
        clicar(a, R.id.banner_descontos_estacionamento_include);
        // The banner opens the promotions list for a result. That result is relayed back by hand
        // further down.
        IntentForResult paraLista = shadowOf(a).getNextStartedActivityForResult();
        ListarPromocoesEstacionamentoLinkcActivity lista = Robolectric.buildActivity(ListarPromocoesEstacionamentoLinkcActivity.class, paraLista.intent).setup().get();
        ListView lv = lista.findViewById(android.R.id.list);
        // The list fills asynchronously, so the test waits for an adapter before counting the two
        // promotions.
        aguardar(() -> lv.getAdapter() != null);
        assertEquals(2, lv.getAdapter().getCount());
        lv.performItemClick(null, 0, 0);

        IntentForResult paraPromocao = shadowOf(lista).getNextStartedActivityForResult();
        PromocaoEstacionamentoLinkcActivity p = Robolectric.buildActivity(PromocaoEstacionamentoLinkcActivity.class, paraPromocao.intent).setup().get();
        assertEquals("Compras acima de R$ 40,00", texto(p, R.id.promocao_estacionamento_titulo));
        clicar(p, R.id.promocao_estacionamento_bt_regulamento);
        // The rules button passes the rules page address to the next screen in the "url" extra.
        assertEquals("www.example.com/regulamento/compras", shadowOf(p).getNextStartedActivityForResult().intent.getStringExtra("url"));

        clicar(p, R.id.promocao_estacionamento_bt_enviar_cupons);
        // The barcode reader starts asynchronously, so the test waits until a started activity is
        // queued.
        aguardar(() -> shadowOf(p).peekNextStartedActivityForResult() != null);
        IntentForResult paraLeitor = shadowOf(p).getNextStartedActivityForResult();
        BarcodeActivity leitor = Robolectric.buildActivity(BarcodeActivity.class, paraLeitor.intent).setup().get();
        leitor.campoCodigo.setText(CUPOM_ANTIGO);
        clicar(leitor, R.id.barcode_bt_confirmar);
        // The reader's result is handed to the promotion screen by hand.
        p.onActivityResult(paraLeitor.requestCode, shadowOf(leitor).getResultCode(), shadowOf(leitor).getResultIntent());
        aguardar(() -> p.alertDialog != null && p.alertDialog.isShowing());
        assertEquals("Cupom fiscal emitido antes da entrada no estacionamento.", mensagem());

        // The next coupon read asks envioNotaFiscal, which now returns a link that carries
        // CUPOM_45.
        host.nota = "https://nfce.example/qr?p=" + CUPOM_45;
        AlertDialog d = p.alertDialog;
        botao(d, DialogInterface.BUTTON_NEUTRAL);
        // A new dialog replaces the old one, so the wait compares references rather than checking
        // visibility alone.
        aguardar(() -> p.alertDialog != d && p.alertDialog.isShowing());
        assertEquals(p.getString(R.string.mb_cupom_fiscal_lido_sucesso), p.dialogTitle);
        // With nota null, the neutral button opens yet another dialog. Its positive button then
        // finishes the promotion with RESULT_OK.
        host.nota = null;
        AlertDialog lido = p.alertDialog;
        botao(lido, DialogInterface.BUTTON_NEUTRAL);
        aguardar(() -> p.alertDialog != lido && p.alertDialog.isShowing());
        botao(p.alertDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());

        // Results go back up the chain one hop at a time: from the promotion to the list, then
        // from the list to the payment screen.
        lista.onActivityResult(paraPromocao.requestCode, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        a.onActivityResult(paraLista.requestCode, shadowOf(lista).getResultCode(), shadowOf(lista).getResultIntent());
        // The applied promotion lowers the tariff from R$ 14,00 to R$ 6,00 and names the promotion
        // as the discount.
        assertEquals("R$ 6,00", texto(a, R.id.controle_tarifa_valor));
        assertEquals("Compras acima de R$ 40,00", texto(a, R.id.controle_tarifa_desconto));
        assertTrue(a.findViewById(R.id.botao_remover_desconto).isShown());

        clicar(a, R.id.botao_remover_desconto);
        // Removing the discount restores R$ 14,00 asynchronously, so the test waits for the text
        // before asserting.
        aguardar(() -> "R$ 14,00".equals(texto(a, R.id.controle_tarifa_valor)));
        assertTrue(!a.findViewById(R.id.botao_remover_desconto).isShown());
    }

    @Test
    public void extrato() throws Exception {
        ExtratoLinkcActivity e = Robolectric.buildActivity(ExtratoLinkcActivity.class).setup().get();
        // Before any payment, the statement shows its empty layout with the "no payments" text.
        aguardar(() -> e.findViewById(R.id.lista_vazia_layout).isShown());
        assertEquals(e.getString(R.string.mb_nao_ha_pagamento_extrato), texto(e, R.id.lista_vazia_texto));

        PagarTicketLinkcActivity a = abrir("5501");
        preencherCartao(a, "4111111111111111");
        pagar(a);
        // The statement does not refresh by itself, so the refresh menu item reloads it after the
        // payment.
        shadowOf(e).clickMenuItem(R.id.menu_bt_atualizar);
        ListView lv = e.findViewById(android.R.id.list);
        aguardar(() -> lv.getAdapter() != null);
        assertEquals(1, lv.getAdapter().getCount());
        lv.performItemClick(null, 0, 0);
        Intent i = shadowOf(e).getNextStartedActivity();
        ReciboLinkcActivity r = Robolectric.buildActivity(ReciboLinkcActivity.class, i).setup().get();
        assertEquals("R$ 14,00", texto(r, R.id.recibo_valor));
    }

    /** A payment answer with this error code (0: success with this receipt value), handed to the screen. */
    PagamentoLinkcRequest resposta(PagarTicketLinkcActivity a, int codigo, String valor) {
        PagamentoLinkcRequest r = new PagamentoLinkcRequest(context, a);
        r.erro.codigo = codigo;
        r.erro.mensagem = "Erro " + codigo;
        r.resultado = new ReciboPagamento();
        ((ReciboPagamento) r.resultado).valor = valor;
        // A fresh progress dialog is set on the screen before each answer, because the answer
        // handlers work with dialogProgresso.
        a.dialogProgresso = new ProgressDialog(a);
        return r;
    }

    @Test
    public void errosDoPagamento() throws Exception {
        PagarTicketLinkcActivity a = abrir("5501");
        String generica = a.getString(R.string.mb_erro_conexao_pagar_ticket);
        String consultado = a.getString(R.string.mb_erro_conexao_pagar_ticket_consultado);
        // Pairs each error code with the text it should show. -422 and -502 show the server's own
        // message, -404 and -500 show the "already consulted" text, and -400 and -401 show the
        // generic text.
        int[] codigos = {-422, -404, -400, -502, -500, -401};
        String[] esperadas = {"Erro -422", consultado, generica, "Erro -502", consultado, generica};
        for (int k = 0; k < codigos.length; k++) {
            // Copied into a local so the lambda captures a value that is effectively final.
            String esperada = esperadas[k];
            a.onConsultaErro(resposta(a, codigos[k], null));
            aguardar(() -> esperada.equals(mensagem()));
        }
        // -412 means a promotion failed validation. Confirming that dialog consults the ticket
        // again, which the test sees as a new Ticket object.
        a.onConsultaErro(resposta(a, -412, null));
        assertEquals(a.getString(R.string.mb_erro_ao_validar_promocao), mensagem());
        Ticket antes = a.ticket;
        botao(a.dialogo, DialogInterface.BUTTON_POSITIVE);
        aguardar(() -> a.ticket != antes);
    }

    @Test
    public void cartaoSalvoSoCompletoEBandeiraMastercard() throws Exception {
        // The stored card lacks a holder name, so the payment screen must ignore it and show the
        // card form.
        SharedPreferences.Editor cartao = context.getSharedPreferences("CARTAOLINKCcliente-teste", Context.MODE_PRIVATE).edit()
                .putString("CARTAOCRIPTOGRAFADO", "CC1").putString("CARTAOMASCARADO", "XXXX-XXXX-XXXX-4444")
                .putString("BANDEIRACARTAO", "Visa");
        cartao.commit();
        PagarTicketLinkcActivity a = abrir("5501");
        assertTrue(a.layoutCadastroCartao.isShown());
        assertTrue(!a.layoutCartaoSalvo.isShown());
        RadioButton master = (RadioButton) a.grupoBandeiras.getChildAt(1);
        master.performClick();
        // The second radio in the brand group stands for "Master".
        assertEquals("Master", a.getSelectedCardBrand());
        assertTrue(master.isChecked());

        // Adding the holder completes the stored card. A screen opened after that shows the
        // saved-card layout.
        cartao.putString("PORTADORCARTAO", "Maria Silva").commit();
        assertTrue(abrir("5501").layoutCartaoSalvo.isShown());
    }

    @Test
    public void valorDoReciboEmCentavosArredondado() throws Exception {
        PagarTicketLinkcActivity a = abrir("5501");
        // A successful answer with receipt value "2.10" must reach the host as 210 cents.
        a.onConsultaSucesso(resposta(a, 0, "2.10"));
        assertEquals(210, host.centavos);
    }

    @Test
    public void cupomAnteriorInvalido() throws Exception {
        Ticket t = consultar("5501");
        // The ticket already carries CUPOM_ANTIGO, so reading CUPOM_45 afterwards must report the
        // earlier coupon as invalid.
        t.cupons = new ArrayList<>();
        t.cupons.add(new CupomFiscal());
        t.cupons.get(0).codigo = CUPOM_ANTIGO;
        Intent i = new Intent(context, PromocaoEstacionamentoLinkcActivity.class).putExtra("ticketLinkc", t)
                .putExtra("promocaoEstacionamentoLinkc", new PromocaoEstacionamentoLinkc(1, "Compras", "", ""));
        PromocaoEstacionamentoLinkcActivity p = Robolectric.buildActivity(PromocaoEstacionamentoLinkcActivity.class, i).setup().get();
        host.nota = CUPOM_45;
        clicar(p, R.id.promocao_estacionamento_bt_enviar_cupons);
        aguardar(() -> p.alertDialog != null);
        assertEquals(p.getString(R.string.mb_cupom_fiscal_anterior_invalido_sem_valor), mensagem());
    }
}
