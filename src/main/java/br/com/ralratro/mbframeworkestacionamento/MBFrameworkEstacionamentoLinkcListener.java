/*
 * Callbacks through which the host app decides whether a ticket may be paid and receives the
 * outcomes of payments, queries, saved cards and receipts. Two of them have defaults that return
 * an empty string, so an implementer only has to write the rest.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.Context;

public interface MBFrameworkEstacionamentoLinkcListener {
    String podePagarTicketLinkc(Context context, String codigoTicket);

    /**
     * The paid amount arrives as whole cents in valorCentavos.
     */
    void sucessoAoRealizarPagamentoLinkcDoTicket(String idTransacao, String dataPagamento, String bandeira, String codigoAutorizacao, int valorCentavos, String nomeEstacionamento, String codigoGaragem, int tempoPermanencia);

    void erroAoRealizarPagamentoLinkcDoTicket(String codigoTicket, String mensagemErro);

    void erroAoRealizarConsultaLinkcDoTicket(String codigoTicket, String mensagemErro);

    default String textoBannerPromocoesDisponiveis(String codigoTicket, String nomeGaragem) {
        return "";
    }

    void cartaoLinkcGravadoComBandeira(String bandeira, String ultimosDigitos);

    void sucessoAoExibirComprovanteLinkc(Activity activity);

    default String envioNotaFiscal(Context context, String codigoTicket, String nomeGaragem, int idPromocao) {
        return "";
    }
}
