package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;

import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.TicketConsultRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.TicketWPS;

/**
 * Entry screen of EstacionamentoWPSActivity. A consulted ticket opens PagarTicketWPSActivity
 * ("ticket"); a failed consult is also told to the WPS listener through erroAoRealizarConsulta.
 */
public class EstacionamentoWPSFragment extends EstacionamentoFragment {

    /**
     * The request carries a TicketWPS holding only the code.
     */
    @Override
    public final ConexaoRequest criarConsulta(String codigo) {
        TicketWPS ticket = new TicketWPS();
        ticket.codigo = codigo;
        return new TicketConsultRequest(requireContext(), this, ticket, MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente());
    }

    @Override
    public final void abrirTicket(ConexaoRequest conexaoRequest) {
        TicketWPS ticket = (TicketWPS) conexaoRequest.resultado;
        // As on the payment screen, the ticket keeps the code that was consulted whatever the
        // response carries.
        ticket.codigo = codigoConsultado;

        Intent intent = new Intent(requireContext(), PagarTicketWPSActivity.class);
        intent.putExtra("ticket", ticket);
        startActivity(intent);
    }

    @Override
    public final void mostrarErro(ConexaoRequest conexaoRequest, String mensagem) {
        if (MBFrameworkEstacionamento.getInstance(requireContext()).getWPSListener() != null) {
            MBFrameworkEstacionamento.getInstance(requireContext()).getWPSListener().erroAoRealizarConsulta(codigoConsultado, getString(R.string.mb_erro), mensagem, String.valueOf(conexaoRequest.erro.codigo));
        }
        super.mostrarErro(conexaoRequest, mensagem);
    }
}
