package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.content.Context;

import java.util.ArrayList;

/**
 * The payment methods the payment screens offer: card and Pix. Each screen shows the form of every
 * method in the list.
 */
public final class PaymentMethodRepository {

    private PaymentMethodRepository() {
    }

    public static ArrayList<MBMeioPagamento> obterMeiosPagamento(Context context) {
        ArrayList<MBMeioPagamento> meiosPagamento = new ArrayList<>();
        meiosPagamento.add(new MBMeioPagamento(MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao));
        meiosPagamento.add(new MBMeioPagamento(MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix));
        return meiosPagamento;
    }
}
