/*
 * Reads the screen name, ticket and port from system properties, starts ServidorProvedores and
 * points the MBFrameworkEstacionamento singleton at the port it reports. It then builds the chosen
 * activity under Robolectric. WPS and NEPOS go through their entry screen via consultar, while
 * LINKC runs ConsultaCupomTask directly and hands its result to the payment screen. Each wait
 * pumps the main looper through aguardar, so queued callbacks run on the test thread. Finally it
 * walks the visible view tree of the activity, and of any dialog still showing, and prints its
 * texts.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import br.com.ralratro.mbframeworkestacionamento.*;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaCupomTask;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaListener;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBGaragemLinkc;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBGaragemNepos;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBGaragemWPS;
import servidor.ServidorProvedores;

/**
 * Example host app. It does what a host does: starts the stand-in provider server, configures
 * MBFrameworkEstacionamento (client, plate, garage, server address, listeners that print every
 * callback), starts the library screen chosen by -Dtela (WPS, NEPOS, LINKC, EXTRATO_WPS,
 * EXTRATO_LINKC, EXTRATO_NEPOS, SITE, NFE) with -Dticket (a ticket code, a URL or an invoice text)
 * and prints what the screen shows. Robolectric stands in for the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class ExemploHost {

    @Test
    public void executar() throws Exception {
        // Upper-casing lets "nepos" match the case labels; any name with no case reaches the
        // default branch and throws IllegalArgumentException.
        String tela = System.getProperty("tela", "WPS").toUpperCase();
        String ticket = System.getProperty("ticket", "100001");
        // The server address below uses the port start returns. A non-numeric porta property makes
        // parseInt throw before anything starts.
        int porta = ServidorProvedores.start(Integer.parseInt(System.getProperty("porta", "0")));

        Context context = ApplicationProvider.getApplicationContext();
        MBFrameworkEstacionamento mb = MBFrameworkEstacionamento.getInstance(context);
        mb.setEnderecoServidor("http://127.0.0.1:" + porta);
        mb.setCodigoCliente("cliente-exemplo");
        // The garage set last is the active one.
        mb.setMBGaragemNepos(new MBGaragemNepos("EST1", "agregador-1", 30));
        mb.setMBGaragemLinkc(new MBGaragemLinkc("Garagem Linkc"));
        mb.setMBGaragemWPS(new MBGaragemWPS(1));
        // contains also matches EXTRATO_NEPOS and EXTRATO_LINKC. With tela=EXTRATO_LINKC the Linkc
        // garage is set again and becomes the last one set. Every other screen keeps WPS, set last
        // above.
        if (tela.contains("NEPOS")) {
            mb.setMBGaragemNepos(mb.getMBGaragemNepos());
        } else if (tela.contains("LINKC")) {
            mb.setMBGaragemLinkc(mb.getMBGaragemLinkc());
        }
        // Each listener is a proxy from imprimir, so every framework callback is printed with its
        // arguments.
        mb.setWPSListener(imprimir(MBFrameworkEstacionamentoWPSListener.class));
        mb.setLinkcListener(imprimir(MBFrameworkEstacionamentoLinkcListener.class));
        mb.setNeposListener(imprimir(MBFrameworkEstacionamentoNeposListener.class));
        mb.setFirebaseListener(imprimir(MBFrameworkEstacionamentoFirebaseListener.class));

        Activity aberta;
        switch (tela) {
            case "WPS":
                aberta = consultar(Robolectric.buildActivity(EstacionamentoWPSActivity.class).setup().get(), ticket);
                break;
            case "NEPOS":
                aberta = consultar(Robolectric.buildActivity(EstacionamentoNeposActivity.class).setup().get(), ticket);
                break;
            case "LINKC":
                // A one-element array lets the anonymous listener store the answer into a final
                // local. Both callbacks store the request, so the wait ends on success or on
                // error.
                ConexaoRequest[] resposta = new ConexaoRequest[1];
                new ConsultaCupomTask(context, new ConsultaListener() {
                    @Override
                    public void onConsultaSucesso(ConexaoRequest request) { resposta[0] = request; }

                    @Override
                    public void onConsultaErro(ConexaoRequest request) { resposta[0] = request; }
                }, ticket, 0, (String) null).executar();
                // aguardar gives up after about 10 seconds whether or not an answer arrived.
                aguardar(() -> resposta[0] != null);
                // A nonzero error code means the consultation failed; the message is printed and
                // no screen is opened.
                if (resposta[0].erro.codigo != 0) {
                    System.out.println("Erro na consulta: " + resposta[0].erro.getMensagem());
                    return;
                }
                Intent intent = new Intent(context, PagarTicketLinkcActivity.class);
                // The cast picks the Parcelable overload of putExtra for the consultation result.
                intent.putExtra("ticketLinkc", (android.os.Parcelable) resposta[0].resultado);
                aberta = Robolectric.buildActivity(PagarTicketLinkcActivity.class, intent).setup().get();
                break;
            case "EXTRATO_WPS":
                aberta = Robolectric.buildActivity(ExtratoWPSActivity.class).setup().get();
                break;
            case "EXTRATO_LINKC":
                aberta = Robolectric.buildActivity(ExtratoLinkcActivity.class).setup().get();
                break;
            case "EXTRATO_NEPOS":
                aberta = Robolectric.buildActivity(ExtratoNeposActivity.class).setup().get();
                break;
            case "SITE":
                aberta = Robolectric.buildActivity(ExibirSiteActivity.class,
                        new Intent(context, ExibirSiteActivity.class).putExtra("url", ticket)).setup().get();
                break;
            case "NFE":
                aberta = Robolectric.buildActivity(NFEActivity.class,
                        new Intent(context, NFEActivity.class).putExtra("nfe", ticket)).setup().get();
                break;
            default:
                throw new IllegalArgumentException("tela desconhecida: " + tela);
        }
        // Fifty rounds of idling plus 20 ms sleeps, about one second in all, let background
        // replies post their results to the main looper before the screen is printed.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("== " + aberta.getClass().getSimpleName());
        imprimirTela(aberta.getWindow().getDecorView());
        // getLatestDialog returns the most recently created dialog; it is printed only while still
        // showing.
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != null && dialogo.isShowing()) {
            System.out.println("== diálogo");
            imprimirTela(dialogo.getWindow().getDecorView());
        }
        ServidorProvedores.stop();
    }

    /** Types the code into the entry screen, consults it and opens the payment screen it starts. */
    private static Activity consultar(Activity entrada, String ticket) throws InterruptedException {
        ((EditText) entrada.findViewById(R.id.consulta_codigo_ticket)).setText(ticket);
        entrada.findViewById(R.id.consulta_bt_consultar).performClick();
        // The wait ends when the entry screen has started another activity or shows a dialog that
        // is not a ProgressDialog, such as an error. A showing ProgressDialog means the request is
        // still running.
        aguardar(() -> shadowOf(entrada).peekNextStartedActivity() != null
                || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)));
        // getNextStartedActivity removes the intent it returns. Null means no screen was started,
        // so the entry screen itself is printed with its dialog.
        Intent proxima = shadowOf(entrada).getNextStartedActivity();
        if (proxima == null) {
            return entrada;
        }
        try {
            // The target class is loaded by the name in the intent's component and built with that
            // same intent, so it gets the extras the entry screen put there.
            Class<? extends Activity> classe = Class.forName(proxima.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(classe, proxima).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A listener of the given type that prints each callback and answers as a permissive host. */
    private static <T> T imprimir(Class<T> tipo) {
        // The proxy implements only the given interface and routes every call to this handler.
        return tipo.cast(Proxy.newProxyInstance(tipo.getClassLoader(), new Class<?>[]{tipo}, (proxy, metodo, args) -> {
            System.out.println("[host] " + metodo.getName() + (args == null ? "()" : Arrays.toString(args)));
            Class<?> retorno = metodo.getReturnType();
            // Return values: "" for String, false for boolean, an empty ArrayList for ArrayList,
            // null for anything else.
            if (retorno == String.class) return "";
            if (retorno == boolean.class) return false;
            if (retorno == ArrayList.class) return new ArrayList<>();
            return null;
        }));
    }

    private static void imprimirTela(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // EditText and Button extend TextView, so typed values and button labels are printed too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof android.webkit.WebView) {
            // A WebView's page is not rendered here, so the last URL it loaded is printed instead.
            System.out.println("  [página] " + shadowOf((android.webkit.WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                imprimirTela(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void aguardar(java.util.function.BooleanSupplier condicao) throws InterruptedException {
        // The deadline is 10 seconds from the call. On timeout the method just returns, so callers
        // must check the condition themselves.
        long limite = System.currentTimeMillis() + 10000;
        // Idling runs callbacks that background work posted to the main looper; without it the
        // condition could never turn true.
        while (!condicao.getAsBoolean() && System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
