package br.com.ralratro.mbframeworkestacionamento.conexao;

/**
 * Receives the outcome of a ConexaoRequest on the main thread: onConsultaSucesso with the request's
 * resultado filled, or onConsultaErro with its erro filled.
 */
public interface ConsultaListener {

    void onConsultaSucesso(ConexaoRequest requisicao);

    void onConsultaErro(ConexaoRequest requisicao);
}
