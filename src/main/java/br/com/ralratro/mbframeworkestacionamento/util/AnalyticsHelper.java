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
        Bundle parametros = new Bundle();
        parametros.putString("categoria", categoria);
        parametros.putString("acao", acao);
        parametros.putString("rotulo", rotulo);
        enviar(context, "ga_evento", parametros);
    }

    public static void registrarEvento(Context context, String categoria, String acao, String rotulo, String dimensao1, String dimensao2) {
        Bundle parametros = new Bundle();
        parametros.putString("categoria", categoria);
        parametros.putString("acao", acao);
        parametros.putString("rotulo", rotulo);
        parametros.putString("dimensao1", dimensao1);
        parametros.putString("dimensao2", dimensao2);
        enviar(context, "ga_evento", parametros);
    }

    public static void registrarEvento(Context context, String categoria, String acao, String rotulo, String dimensao1, String dimensao2,
                                       String dimensao3, String dimensao4) {
        Bundle parametros = new Bundle();
        parametros.putString("categoria", categoria);
        parametros.putString("acao", acao);
        parametros.putString("rotulo", rotulo);
        parametros.putString("dimensao1", dimensao1);
        parametros.putString("dimensao2", dimensao2);
        parametros.putString("dimensao3", dimensao3);
        parametros.putString("dimensao4", dimensao4);
        enviar(context, "ga_evento", parametros);
    }

    public static void registrarTela(Context context, String tela, String rotulo, String dimensao1) {
        Bundle parametros = new Bundle();
        parametros.putString("tela", tela);
        parametros.putString("rotulo", rotulo);
        parametros.putString("dimensao1", dimensao1);
        enviar(context, "ga_tela", parametros);
    }

    private static void enviar(Context context, String nomeEvento, Bundle parametros) {
        MBFrameworkEstacionamentoFirebaseListener listener = MBFrameworkEstacionamento.getInstance(context).getFirebaseListener();
        if (listener != null) {
            listener.realizouEvento(nomeEvento, parametros);
        }
    }
}
