package br.com.ralratro.mbframeworkestacionamento;

import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaListener;

/**
 * Second name under which the payment screens declare themselves request listeners. It adds nothing
 * to ConsultaListener: results arrive in onConsultaSucesso and onConsultaErro.
 */
public interface ApiRequest extends ConsultaListener {
}
