package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.Context;

/**
 * Callbacks the host app implements for Linkc ticket payments. Methods without a body must be
 * implemented.
 */
public interface MBFrameworkEstacionamentoLinkcListener {
    String podePagarTicketLinkc(Context context, String codigoTicket);

    void sucessoAoRealizarPagamentoLinkcDoTicket(String codigoTicket, String codigoTransacao, String codigoAutorizacao, String nsu, int codigoEstacionamento, String bandeira, String codigoCartao, int quantidadeParcelas);

    void erroAoRealizarPagamentoLinkcDoTicket(String codigoTicket, String mensageErro);

    void erroAoRealizarConsultaLinkcDoTicket(String codigoTicket, String messageErro);

    /**
     * Optional. By default it returns an empty string.
     */
    default String textoBannerPromocoesDisponiveis(String codigoTicket, String placa) {
        return "";
    }

    void cartaoLinkcGravadoComBandeira(String codigoTicket, String bandeira);

    void sucessoAoExibirComprovanteLinkc(Activity activity);

    /**
     * Optional. By default it returns an empty string.
     */
    default String envioNotaFiscal(Context comprovante, String codigoTicket, String placa, int frota) {
        return "";
    }
}
