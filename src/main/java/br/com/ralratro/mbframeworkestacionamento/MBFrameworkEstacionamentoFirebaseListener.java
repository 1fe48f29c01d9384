package br.com.ralratro.mbframeworkestacionamento;

import android.os.Bundle;

/**
 * Receives the framework's analytics events, so the host app can log them with its own analytics
 * tool.
 */
public interface MBFrameworkEstacionamentoFirebaseListener {

    void realizouEvento(String nomeEvento, Bundle parametros);
}
