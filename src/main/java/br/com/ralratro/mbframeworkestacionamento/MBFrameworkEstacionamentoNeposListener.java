package br.com.ralratro.mbframeworkestacionamento;

import android.content.Context;

import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;

import java.util.Date;

/**
 * Callbacks the host app implements for Nepos payments. A payment is first requested (card charge or
 * Pix code) and then confirmed; each step reports success or failure with the payment type used.
 */
public interface MBFrameworkEstacionamentoNeposListener {

    /**
     * Asked off the main thread before a payment is requested.
     *
     * @return null or "" to let the payment go on, otherwise the reason it is refused, shown to the user
     */
    String podePagarTicketNepos(Context context, String numeroTicket, MBMeioPagamento.MBTipoPagamento mbTipoPagamento);

    /**
     * @param identificacaoIntegracao integration id of the card charge, or null
     * @param idTransacao             Pix transaction id, or null for a card
     * @param valorCentavos           amount due in cents
     * @param dataEntrada             entry date, or null when it could not be read
     */
    void sucessoAoSolicitarPagamentoNepos(String numeroTicket, String identificacaoIntegracao, String idTransacao, int valorCentavos, Date dataEntrada, MBMeioPagamento.MBTipoPagamento mbTipoPagamento);

    /**
     * @param codigoErro provider error code as text, or null
     */
    void erroAoSolicitarPagamentoNepos(String numeroTicket, String mensagem, String codigoErro, MBMeioPagamento.MBTipoPagamento mbTipoPagamento);

    /**
     * Dates are server date strings and the value a decimal string in reais, as in PagamentoNepos.
     */
    void sucessoAoRealizarPagamentoNepos(String idPagamento, String numeroTicket, String dataPagamento, String valor, String codigoTransacao, String dataEntrada, String dataSaida, String idEstacionamento, MBMeioPagamento.MBTipoPagamento mbTipoPagamento);

    /**
     * @param codigoErro provider error code as text, or null
     */
    void erroAoRealizarPagamentoNepos(String numeroTicket, String mensagem, String codigoErro, MBMeioPagamento.MBTipoPagamento mbTipoPagamento);
}
