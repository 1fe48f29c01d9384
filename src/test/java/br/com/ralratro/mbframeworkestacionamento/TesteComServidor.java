package br.com.ralratro.mbframeworkestacionamento;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import servidor.ServidorProvedores;

/**
 * Base of the job tests: starts the stand-in provider server on a free port, configures the
 * framework as a host would (the singleton keeps its state between tests, so every setting is
 * reset here) and waits for the answers, which arrive on the main looper from other threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TesteComServidor {

    protected Context context;
    protected MBFrameworkEstacionamento framework;

    @Before
    public void iniciarServidor() throws Exception {
        int porta = ServidorProvedores.start(0);
        context = ApplicationProvider.getApplicationContext();
        framework = MBFrameworkEstacionamento.getInstance(context);
        framework.setEnderecoServidor("http://127.0.0.1:" + porta);
        framework.setCodigoCliente("cliente-teste");
        framework.setPlaca(null);
        framework.setTrackingId(null);
        framework.setEsconderPoweredBy(false);
        framework.setAdicaoCupomAtivado(false);
        framework.setConsultaPlacaManual(false);
        framework.setValorMinimoPagamentoComPromoWPS(0);
        framework.setCupomEstacionamentoWPSAplicado(null);
        framework.setWPSListener(null);
        framework.setLinkcListener(null);
        framework.setNeposListener(null);
        framework.setFirebaseListener(null);
    }

    @After
    public void pararServidor() {
        ServidorProvedores.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void aguardar(BooleanSupplier condicao) throws InterruptedException {
        long limite = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > limite) {
                throw new AssertionError("A condição não foi atingida a tempo");
            }
            Thread.sleep(10);
        }
    }

    /** The non-null parameters of an analytics event, sorted by name. */
    protected static String texto(Bundle b) {
        var partes = new java.util.ArrayList<String>();
        for (String k : new java.util.TreeSet<>(b.keySet())) {
            if (b.get(k) != null) partes.add(k + "=" + b.get(k));
        }
        return String.join(" ", partes);
    }
}
