package br.com.ralratro.mbframeworkestacionamento.modelo;

/**
 * A payment method offered on the payment screens.
 */
public class MBMeioPagamento {

    /**
     * Kinds of payment: card or Pix.
     */
    public enum MBTipoPagamento {
        MBTipoPagamentoCartao,
        MBTipoPagamentoPix
    }

    private final MBTipoPagamento tipo;

    public MBMeioPagamento(MBTipoPagamento tipo) {
        this.tipo = tipo;
    }

    public MBTipoPagamento getTipo() {
        return tipo;
    }
}
