/*
 * Callbacks the host app implements for the payment flow. It is asked whether a ticket and plate
 * may be paid with a given payment type, and it is told the outcome of Pix requests, payments,
 * queries and saved cards. It also supplies the coupon list. Four methods are optional: invoice
 * sending and the banner text default to an empty string, the receipt callback does nothing, and
 * the exemption check defaults to false.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.Context;

import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;

import java.util.ArrayList;
import java.util.Date;

public interface MBFrameworkEstacionamentoWPSListener {

    String podePagarTicket(Context context, String ticket, String placa, MBMeioPagamento.MBTipoPagamento mbTipoPagamento);

    void erroAoSolicitarPagamentoPixDoTicket(String ticket, String mensagem, String idCupom, String placa);

    /**
     * Carries the Pix code with its expiration and entry dates, plus the promotion, coupon, amount
     * due and time parked.
     */
    void sucessoAoSolicitarPagamentoPixDoTicket(String ticket, String placa, String idTransacao, String codigoPix, Date dataExpiracao, Date dataEntrada, int idPromocao, String idCupom, String tituloCupom, int valorAPagar, int tempoPermanencia);

    void sucessoAoRealizarPagamento(String dataTransacao, String ticket, String dataPagamento, int valorAPagar, int valorCentsDescontado, String cardNumber, String cardType, String codigoTransacao, String codigoAutorizacao, String idPagamento, int idPromocao, String idCupom, String placa, int valorMinimoPagamentoComPromo, MBMeioPagamento.MBTipoPagamento mbTipoPagamento);

    /**
     * Failure reports repeat the coupon, plate, minimum amount with promotion and payment type
     * used in the attempt.
     */
    void erroAoRealizarPagamento(String ticket, String mensagem, String idCupom, String placa, int valorMinimoPagamentoComPromo, MBMeioPagamento.MBTipoPagamento mbTipoPagamento);

    void erroAoRealizarConsulta(String ticket, String title, String message, String errorCode);

    void cartaoGravadoComBandeira(String bandeira, String ultimosDigitos, String placa);

    /**
     * Método opcional para envio de nota fiscal.
     */
    default String envioNotaFiscal(Context context, String ticket, int garagemId, int idPromocao, String placa) {
        return "";
    }

    /**
     * The host supplies the coupons offered to the user; this method has no default.
     */
    ArrayList<MBCupomEstacionamentoWPS> cuponsDisponiveis(Context context);

    /**
     * Método opcional para integração de banner de promoções
     */
    default String textoBannerPromocoesDisponiveis(String ticket, int garagemId, String placa) {
        return "";
    }

    default void sucessoAoExibirComprovante(Activity activity) {
    }

    /**
     * Método opcional; por padrão não realiza o pagamento com isenção.
     */
    default boolean deveRealizarPagamentoComIsencaoNaNovaTabela(String ticket, int garagemId, int idPromocao, String idCupom, String placa) {
        // Returning false by default means no exempt payment is made unless the host overrides
        // this.
        return false;
    }
}
