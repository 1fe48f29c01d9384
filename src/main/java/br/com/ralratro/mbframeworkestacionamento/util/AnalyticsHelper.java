package br.com.ralratro.mbframeworkestacionamento.util;

import android.content.Context;
import android.os.Bundle;

import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamentoFirebaseListener;

/**
 * The older Google Analytics style hits: events with category, action and label plus custom
 * dimensions, and screen views. They go to the host app's Firebase listener as "ga_evento" and
 * "ga_tela"; nothing is sent while no listener is set. By convention dimension 1 carries the ticket
 * and dimension 3 the plate.
 */
public final class AnalyticsHelper {

    private AnalyticsHelper() {
    }

    public static void registrarEvento(Context context, String categoria, String acao, String rotulo) {
        enviar(context, "ga_evento", evento(categoria, acao, rotulo));
    }

    public static void registrarEvento(Context context, String categoria, String acao, String rotulo, String dimensao1, String dimensao2) {
        enviar(context, "ga_evento", evento(categoria, acao, rotulo, dimensao1, dimensao2));
    }

    public static void registrarEvento(Context context, String categoria, String acao, String rotulo, String dimensao1, String dimensao2,
                                       String dimensao3, String dimensao4) {
        enviar(context, "ga_evento", evento(categoria, acao, rotulo, dimensao1, dimensao2, dimensao3, dimensao4));
    }

    public static void registrarTela(Context context, String tela, String rotulo, String dimensao1) {
        Bundle parametros = new Bundle();
        parametros.putString("tela", tela);
        parametros.putString("rotulo", rotulo);
        parametros.putString("dimensao1", dimensao1);
        enviar(context, "ga_tela", parametros);
    }

    /**
     * The event parameters; the dimensions go as dimensao1, dimensao2, ... in order.
     */
    private static Bundle evento(String categoria, String acao, String rotulo, String... dimensoes) {
        Bundle parametros = new Bundle();
        parametros.putString("categoria", categoria);
        parametros.putString("acao", acao);
        parametros.putString("rotulo", rotulo);
        for (int i = 0; i < dimensoes.length; i++) {
            parametros.putString("dimensao" + (i + 1), dimensoes[i]);
        }
        return parametros;
    }

    /**
     * Hands the event to the host's Firebase listener, when one is set.
     */
    static void enviar(Context context, String nomeEvento, Bundle parametros) {
        MBFrameworkEstacionamentoFirebaseListener listener = MBFrameworkEstacionamento.getInstance(context).getFirebaseListener();
        if (listener != null) {
            listener.realizouEvento(nomeEvento, parametros);
        }
    }
}
