package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;

/**
 * Type of ExtratoNeposActivity's extratoTask, which that screen only cancels: the Nepos statement
 * is read from the device by ExtratoLoader, so no request of this type is made.
 */
public abstract class ExtratoNeposTask extends ConexaoRequest {

    protected ExtratoNeposTask(Context contexto, ConsultaListener listener) {
        super(contexto, listener);
    }
}
