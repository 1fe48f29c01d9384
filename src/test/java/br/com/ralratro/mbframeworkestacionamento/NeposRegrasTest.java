/*
 * Tests the rules of the Nepos payment screens on one ticket built in setup: a deadline that still
 * holds at the exact instant and expires a millisecond later, CPF and CNPJ check digits and how
 * the Pix form reacts to a bad document, the cap of 300 attempts on the confirmation and
 * validation polling, and how query results and error codes become dialogs and host calls. Each
 * test starts from the configured framework and the payment screen that telaDePagamento builds.
 * The list host receives what the Nepos listener reports, and tests read it in order, removing
 * each entry.
 */
package br.com.ralratro.mbframeworkestacionamento;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoConsultarPagamentoNepos;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBGaragemNepos;
import br.com.ralratro.mbframeworkestacionamento.modelo.PagamentoNepos;
import br.com.ralratro.mbframeworkestacionamento.modelo.TicketNepos;
import br.com.ralratro.mbframeworkestacionamento.util.ValidadorDocumento;

/**
 * Rules the Nepos payment rests on, on a payment screen whose ticket's deadline is 00:00:05 of 1970.
 */
public class NeposRegrasTest extends TesteComServidor {

    /**
     * Filled by the Nepos listener with one text per host call, such as
     * "erroAoRealizarPagamentoNepos 7"; it stays empty when the host is never called.
     */
    final List<String> host = new ArrayList<>();
    Intent comTicket;
    PagarTicketNeposActivity pagar;

    @Before
    public void telaDePagamento() {
        framework.setMBGaragemNepos(new MBGaragemNepos("EST1", "AGR1", 30));
        framework.setNeposListener(NeposJobsTest.ouvinte(host));
        TicketNepos ticket = new TicketNepos();
        ticket.numero = "900001";
        ticket.dataEntrada = "1970-01-01T00:00:00";
        // The deadline is 5000 ms after the epoch, formatted in the JVM's default zone.
        // prazoIgualAAgoraAindaVale moves the clock to exactly that instant.
        ticket.dataLimitePagamento = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(5000));
        ticket.valor = 9;
        // The same intent also starts ConfirmarPedidoNeposActivity in later tests, so both screens
        // get the ticket and the integration id "INT-1" under these extra keys.
        comTicket = new Intent().putExtra("ticketNepos", ticket).putExtra("identificacao_integracao", "INT-1");
        // setup() runs the screen through create, start and resume, so its views and fields are
        // ready when each test begins.
        pagar = Robolectric.buildActivity(PagarTicketNeposActivity.class, comTicket).setup().get();
    }

    /**
     * The library classes are instrumented for this test, so that they read Robolectric's clock
     * (System.currentTimeMillis() becomes SystemClock, near 0 at the start): "now" can then be put
     * exactly on the deadline.
     */
    @Test
    @Config(instrumentedPackages = "br.com.ralratro.mbframeworkestacionamento")
    public void prazoIgualAAgoraAindaVale() {
        // Advances the main looper until uptime reads exactly 5000 ms. For example, if uptime is
        // 100, it idles for 4900. At that instant, paying shows no error dialog and starts the
        // request, so the progress dialog is visible.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5000 - SystemClock.uptimeMillis()));
        pagar.pagar(pagar.ticketNumberView);
        assertNull(pagar.dialogo);
        assertTrue(pagar.progressDialog.isShowing());

        // One millisecond past the deadline, the same click now gives the expired-ticket message.
        // The comparison is therefore strict: now equal to the deadline passes, and now later than
        // it fails.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        pagar.pagar(pagar.ticketNumberView);
        assertEquals(pagar.getString(R.string.mb_erro_ticket_expirado), NeposJobsTest.mensagem(pagar.dialogo));
    }

    @Test
    public void documentoPelosDigitosVerificadores() {
        // The last two digits are check digits, and changing either one, as the next two lines do,
        // makes the number invalid.
        assertTrue(ValidadorDocumento.isCpfValido("529.982.247-25"));
        assertFalse(ValidadorDocumento.isCpfValido("529.982.247-15"));
        assertFalse(ValidadorDocumento.isCpfValido("529.982.247-24"));
        // With all digits 1, the check digits come out right arithmetically, so the refusal comes
        // from a separate rule.
        assertFalse(ValidadorDocumento.isCpfValido("111.111.111-11"));
        assertTrue(ValidadorDocumento.isCnpjValido("11.222.333/0001-81"));
        assertFalse(ValidadorDocumento.isCnpjValido("11.222.333/0001-71"));
        assertFalse(ValidadorDocumento.isCnpjValido("11.222.333/0001-80"));

        // The same CPF as above with its last digit changed from 5 to 4. Pressing the Pix button
        // shows the invalid-document message in the error view, and the empty host list proves
        // nothing reached the host.
        pagar.campoDocumentoPix.setText("52998224724");
        NeposJobsTest.clicar(pagar, R.string.mb_bt_pagar_com_pix);
        assertEquals(pagar.getString(R.string.mb_cpf_cnpj_invalido), pagar.errosPixView.getText().toString());
        assertTrue(host.isEmpty());
    }

    @Test
    public void consultasParamNoLimite() throws Exception {
        ConfirmarPedidoNeposActivity confirmar = Robolectric.buildActivity(ConfirmarPedidoNeposActivity.class, comTicket).setup().get();
        // Starting at 299 leaves room for one more query. After a minute of looper time the
        // counter stops at 300 and the screen shows the verification error instead of polling
        // again.
        confirmar.tentativas = 299;
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(300, confirmar.tentativas);
        assertEquals(confirmar.getString(R.string.mb_erro_ao_verificar_pagamento), NeposJobsTest.mensagem(confirmar.dialogo));

        // The payment screen's validation timer applies the same cap: once at 300, controlarTimer
        // shows the try-again alert.
        pagar.tentativasValidacao = 300;
        pagar.controlarTimer();
        assertEquals(pagar.getString(R.string.mb_erro_tente_novamente), NeposJobsTest.mensagem(pagar.alertaErro));

        // A verification that fails is sent again after the interval, within the limit.
        framework.setEnderecoServidor("http://127.0.0.1:1");
        // Removing the integration id while pointing at an unreachable port makes each
        // verification fail. The failed try is still counted and retried until the counter reaches
        // 300 and the same error appears.
        ConfirmarPedidoNeposActivity semId = Robolectric.buildActivity(ConfirmarPedidoNeposActivity.class,
                new Intent().putExtras(comTicket).putExtra("identificacao_integracao", (String) null)).setup().get();
        semId.tentativas = 299;
        NeposJobsTest.aguardarRelogio(() -> semId.dialogo != null);
        assertEquals(300, semId.tentativas);
        assertEquals(semId.getString(R.string.mb_erro_ao_verificar_pagamento), NeposJobsTest.mensagem(semId.dialogo));
    }

    @Test
    public void statusECodigosDaConsultaDoPagamento() {
        ConfirmarPedidoNeposActivity confirmar = Robolectric.buildActivity(ConfirmarPedidoNeposActivity.class, comTicket).setup().get();
        ConexaoConsultarPagamentoNepos consulta = new ConexaoConsultarPagamentoNepos(confirmar, confirmar, "INT-1");
        consulta.resultado = new PagamentoNepos();
        ((PagamentoNepos) consulta.resultado).status = 1;
        // A status of 1 and then an error code of -500 neither finish the screen nor open a
        // dialog, which the two asserts below check.
        confirmar.onConsultaSucesso(consulta);
        consulta.erro.codigo = -500;
        confirmar.onConsultaErro(consulta);
        assertFalse(confirmar.isFinishing());
        assertNull(confirmar.dialogo);

        // Codes 7, 9 and 4 pair by index with the denied, cancelled and expired reasons, which are
        // put into the transaction-error text. Codes 11 and 12 have no reason and show the
        // connection error. For example, i = 1 sends code 9 and expects the template filled with
        // the cancelled reason.
        int[] codigos = {7, 9, 4, 11, 12};
        int[] motivos = {R.string.mb_erro_transacao_negada, R.string.mb_erro_transacao_cancelada, R.string.mb_erro_transacao_expirada};
        for (int i = 0; i < codigos.length; i++) {
            consulta.erro.codigo = codigos[i];
            confirmar.onConsultaErro(consulta);
            assertEquals(i < 3 ? confirmar.getString(R.string.mb_erro_transacao, confirmar.getString(motivos[i]))
                    : confirmar.getString(R.string.mb_erro_conexao_pagar_ticket), NeposJobsTest.mensagem(confirmar.dialogo));
            // Every code in the loop, including 11 and 12, is also reported to the host with its
            // number. remove(0) consumes the entry, so the next round checks only its own call.
            assertEquals("erroAoRealizarPagamentoNepos " + codigos[i], host.remove(0));
            // Dismissed so that the next round reads the dialog its own error opened.
            confirmar.dialogo.dismiss();
        }
    }
}
