package br.com.ralratro.mbframeworkestacionamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import br.com.ralratro.mbframeworkestacionamento.modelo.MBGaragemWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.PixTransaction;
import br.com.ralratro.mbframeworkestacionamento.modelo.Ticket2;
import br.com.ralratro.mbframeworkestacionamento.util.CardUtils;
import br.com.ralratro.mbframeworkestacionamento.util.FormatadorMoeda;

/**
 * The WPS jobs of issue 4, tried through the screens as a host starts them, against the stand-in
 * server (garage 1; ticket 100001 is due R$ 22,00, 100002 R$ 12,00, 100004 refuses cards).
 */
public class WPSJobsTest extends TesteComServidor {

    /** Host listener calls, by method name; podePagarTicket answers recusa. */
    final List<String> chamadas = new CopyOnWriteArrayList<>();
    final List<Object[]> argumentos = new CopyOnWriteArrayList<>();
    String recusa = "";

    @Before
    public void garagem() {
        framework.setMBGaragemWPS(new MBGaragemWPS(1));
    }

    MBFrameworkEstacionamentoWPSListener ouvinte() {
        return (MBFrameworkEstacionamentoWPSListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{MBFrameworkEstacionamentoWPSListener.class}, (p, m, a) -> {
                    chamadas.add(m.getName());
                    argumentos.add(a);
                    if (m.getName().equals("podePagarTicket")) return recusa;
                    if (m.getName().equals("cuponsDisponiveis")) return new ArrayList<>();
                    if (m.getReturnType() == boolean.class) return false;
                    return m.getReturnType() == String.class ? "" : null;
                });
    }

    int vezes(String metodo) {
        int n = 0;
        for (String c : chamadas) n += c.equals(metodo) ? 1 : 0;
        return n;
    }

    /** Waits for the next screen a screen starts and opens it with that intent. */
    <T extends Activity> T proxima(Class<T> tela) throws InterruptedException {
        aguardar(() -> shadowOf((Application) context).peekNextStartedActivity() != null);
        Intent intent = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(tela.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(tela, intent).setup().get();
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String mensagem(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static void clicar(Dialog d, int botao) {
        ((AlertDialog) d).getButton(botao).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String moeda(double reais) {
        return FormatadorMoeda.formatar(reais);
    }

    /** The home screen with the code typed and consulted. */
    EstacionamentoWPSActivity consultar(String codigo) {
        EstacionamentoWPSActivity home = Robolectric.buildActivity(EstacionamentoWPSActivity.class).setup().get();
        View v = home.getSupportFragmentManager().findFragmentById(R.id.mb_estacionamento_container_frag).requireView();
        ((EditText) v.findViewById(R.id.consulta_codigo_ticket)).setText(codigo);
        v.findViewById(R.id.consulta_bt_consultar).performClick();
        return home;
    }

    PagarTicketWPSActivity abrir(String codigo) throws InterruptedException {
        consultar(codigo);
        return proxima(PagarTicketWPSActivity.class);
    }

    static void pagar(PagarTicketWPSActivity a) {
        ((ViewGroup) a.findViewById(R.id.pagamento_wraper_botoes_formulario)).getChildAt(0).performClick();
    }

    static void preencher(PagarTicketWPSActivity a, String numero, boolean salvar) {
        a.grupoBandeiras.getChildAt(0).performClick();
        a.campoNumeroCartao.setText(numero);
        a.campoDataValidade.setText("12/2030");
        a.campoNomeTitular.setText("Maria Silva");
        a.campoCodigoSeguranca.setText("123");
        a.campoDocumento.setText("52998224725");
        a.checkSalvarCartao.setChecked(salvar);
    }

    @Test
    public void inicioConsultaTicketEReabrePixPendente() throws Exception {
        EstacionamentoWPSActivity home = consultar("999999");
        aguardar(() -> home.alertaErro != null && home.alertaErro.isShowing());
        assertEquals("Ticket não encontrado.", mensagem(home.alertaErro));

        PagarTicketWPSActivity a = abrir("100001");
        assertEquals("100001", texto(a, R.id.pagamento_numero_ticket));
        assertTrue(texto(a, R.id.pagamento_entrada_ticket).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        assertTrue(texto(a, R.id.placa_consultada).contains("ABC1D23"));
        assertEquals(moeda(22), texto(a, R.id.controle_valor_a_pagar));

        PixTransaction pendente = new PixTransaction();
        pendente.idTransacao = "PIX1";
        pendente.codigoPix = "000201";
        pendente.ticket = a.ticket;
        Intent intent = new Intent(context, EstacionamentoWPSActivity.class)
                .putExtra("transacao_pix", pendente).putExtra("abrirTransacaoPendente", true);
        EstacionamentoWPSActivity host = Robolectric.buildActivity(EstacionamentoWPSActivity.class, intent).setup().get();
        Intent aberta = shadowOf(host).getNextStartedActivityForResult().intent;
        PagarTicketPixWPSActivity pix = Robolectric.buildActivity(PagarTicketPixWPSActivity.class, aberta).setup().get();
        assertEquals("000201", texto(pix, R.id.pix_codigo));
        pix.onBackPressed();
        assertTrue(pix.isFinishing());
        assertEquals(null, pix.dialog);
        shadowOf(host).receiveResult(aberta, Activity.RESULT_CANCELED, shadowOf(pix).getResultIntent());
        assertFalse(host.isFinishing());
    }

    @Test
    public void pagaComCartaoDigitado() throws Exception {
        framework.setWPSListener(ouvinte());
        PagarTicketWPSActivity a = abrir("100001");

        pagar(a);
        assertEquals(View.VISIBLE, a.layoutErros.getVisibility());
        assertEquals(context.getString(R.string.mb_campos_cartao_vazios), mensagem(a.alertaErro));
        assertEquals(0, vezes("podePagarTicket"));

        preencher(a, "4111111111111111", false);
        recusa = "Pagamento bloqueado pelo aplicativo.";
        pagar(a);
        aguardar(() -> vezes("erroAoRealizarPagamento") == 1);
        assertEquals(recusa, mensagem(a.alertaErro));

        recusa = "";
        preencher(a, "4111111111110000", false);
        pagar(a);
        aguardar(() -> vezes("erroAoRealizarPagamento") == 2);
        assertEquals("Transação negada pela operadora do cartão.", mensagem(a.alertaErro));

        preencher(a, "5555555555554444", true);
        pagar(a);
        ComprovantePagamentoEstacionamentoActivity recibo = proxima(ComprovantePagamentoEstacionamentoActivity.class);
        assertEquals(moeda(22), texto(recibo, R.id.comprovante_valor_pago));
        assertEquals(1, vezes("sucessoAoRealizarPagamento"));
        assertEquals("XXXX-XXXX-XXXX-4444", CardUtils.getCartaoWps(context, "cliente-teste"));
    }

    @Test
    public void pagaComCartaoSalvoEApagaOCartao() throws Exception {
        PagarTicketWPSActivity a = abrir("100002");
        preencher(a, "4111111111111111", true);
        pagar(a);
        proxima(ComprovantePagamentoEstacionamentoActivity.class);

        a = abrir("100001");
        assertEquals(View.VISIBLE, a.layoutCartaoSalvo.getVisibility());
        assertEquals(View.GONE, a.layoutCadastroCartao.getVisibility());
        assertEquals("XXXX-XXXX-XXXX-1111", texto(a, R.id.pagamento_numero_cartao_mascarado));
        pagar(a);
        PagarTicketWPSActivity tela = a;
        aguardar(() -> tela.getSupportFragmentManager().findFragmentByTag("CodigoSegurancaDialogFragment") != null);
        Dialog codigo = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("CodigoSegurancaDialogFragment")).getDialog();
        ((EditText) codigo.findViewById(R.id.codigo_seguranca_dialog)).setText("123");
        clicar(codigo, DialogInterface.BUTTON_POSITIVE);
        ComprovantePagamentoEstacionamentoActivity recibo = proxima(ComprovantePagamentoEstacionamentoActivity.class);
        assertEquals(moeda(22), texto(recibo, R.id.comprovante_valor_pago));

        a = abrir("100004");
        a.findViewById(R.id.pagamento_apagar_cartao).performClick();
        clicar(a.dialogo, DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, a.layoutCartaoSalvo.getVisibility());
        assertEquals(View.VISIBLE, a.layoutCadastroCartao.getVisibility());
        assertEquals("", CardUtils.getCartaoWps(context, "cliente-teste"));
    }
}
