package br.com.ralratro.mbframeworkestacionamento;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.ralratro.mbframeworkestacionamento.modelo.MBGaragemWPS;

/**
 * Smoke test: a host configures the library for a WPS garage and opens the WPS parking screen,
 * which shows the ticket field of its consult fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class EstacionamentoWPSActivityTest {

    @Test
    public void exibeCampoDoTicketDaGaragemWPS() {
        Context context = ApplicationProvider.getApplicationContext();
        MBFrameworkEstacionamento framework = MBFrameworkEstacionamento.getInstance(context);
        framework.setCodigoCliente("cliente-teste");
        framework.setMBGaragemWPS(new MBGaragemWPS(42));

        EstacionamentoWPSActivity activity =
                Robolectric.buildActivity(EstacionamentoWPSActivity.class).setup().get();

        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentById(R.id.mb_estacionamento_container_frag);
        assertTrue(fragment instanceof EstacionamentoWPSFragment);
        View campoTicket = fragment.requireView().findViewById(R.id.consulta_codigo_ticket);
        assertTrue(campoTicket.isShown());
    }
}
