package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.Context;

import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;

import java.util.ArrayList;
import java.util.Date;

/**
 * Callbacks the host app implements for WPS payments. Every method without a default body is
 * required.
 */
public interface MBFrameworkEstacionamentoWPSListener {

    String podePagarTicket(Context context, String ticket, String placa, MBMeioPagamento.MBTipoPagamento mbTipoPagamento);

    void erroAoSolicitarPagamentoPixDoTicket(String ticket, String titulo, String mensagem, String codigoErro);

    void sucessoAoSolicitarPagamentoPixDoTicket(String ticket, String codigoTransacao, String imagem, String texto, Date dataExpiracao, Date dataCriacao, int valor, String placa, String nomeEstacionamento, int codigoEstacionamento, int tempoExpiracao);

    /**
     * Success and failure are reported with the payment type used, so one callback covers every
     * payment method.
     */
    void sucessoAoRealizarPagamento(String ticket, String transactionId, String transactionDate, int pos, int valorCentsDescontado, String cardNumber, String cardType, String orderId, String partialToken, String propertyId, int cardInstallments, String orderTransactionId, String message, int idGateway, MBMeioPagamento.MBTipoPagamento mbTipoPagamento);

    void erroAoRealizarPagamento(String ticket, String title, String message, String transactionDate, int errorCode, MBMeioPagamento.MBTipoPagamento mbTipoPagamento);

    void erroAoRealizarConsulta(String ticket, String title, String message, String errorCode);

    void cartaoGravadoComBandeira(String ticket, String cardType, String cardNumber);

    /**
     * Método opcional para envio de nota fiscal.
     */
    default String envioNotaFiscal(Context context, String ticket, int idGateway, int propertyId, String partialToken) {
        return "";
    }

    /**
     * Required. Unlike the banner and invoice hooks, it has no default.
     */
    ArrayList<MBCupomEstacionamentoWPS> cuponsDisponiveis(Context context);

    /**
     * Método opcional para integração de banner de promoções
     */
    default String textoBannerPromocoesDisponiveis(String ticket, int tipoCupons, String placa) {
        return "";
    }

    /**
     * By default it does nothing.
     */
    default void sucessoAoExibirComprovante(Activity activity) {
    }

    /**
     * Método opcional; por padrão não realiza o pagamento com isenção.
     */
    default boolean deveRealizarPagamentoComIsencaoNaNovaTabela(String ticketEstacionamento, int codigoSelo, int codigoEstacionamento, String placa, String cnpjCliente) {
        // Returning false by default means exemption payments stay off unless an implementer opts
        // in.
        return false;
    }
}
