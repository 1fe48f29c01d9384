/*
 * Plugs the Nepos ticket into the shared EstacionamentoFragment flow. criarConsulta builds the
 * query request for the typed number, and abrirTicket passes that request's result to the Nepos
 * payment screen.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;

import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.TicketQueryRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.TicketNepos;

/**
 * Entry screen of EstacionamentoNeposActivity. A consulted ticket opens PagarTicketNeposActivity
 * ("ticketNepos").
 */
public class EstacionamentoNeposFragment extends EstacionamentoFragment {

    @Override
    public final ConexaoRequest criarConsulta(String numero) {
        return new TicketQueryRequest(requireContext(), this, numero);
    }

    @Override
    public final void abrirTicket(ConexaoRequest conexaoRequest) {
        Intent intent = new Intent(requireContext(), PagarTicketNeposActivity.class);
        // The cast only works if resultado holds a TicketNepos, which the request must have stored
        // there.
        intent.putExtra("ticketNepos", (TicketNepos) conexaoRequest.resultado);
        startActivity(intent);
    }
}
