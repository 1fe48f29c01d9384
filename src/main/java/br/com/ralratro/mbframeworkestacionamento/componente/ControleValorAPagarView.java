package br.com.ralratro.mbframeworkestacionamento.componente;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.mbframeworkestacionamento.R;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.TicketWPS;
import br.com.ralratro.mbframeworkestacionamento.util.FormatadorMoeda;

/**
 * Shows the amounts of a WPS ticket (total, discount and amount due, all in cents), the applied
 * coupon or promotion, the minimum-payment exemption and the discount error. Its add-coupon and
 * remove-discount buttons call adicionarCupom and removerCupom on the activity (android:onClick).
 */
public class ControleValorAPagarView extends LinearLayout {

    public TextView textoTotal;
    public TextView textoDescricaoDesconto;
    public TextView textoDesconto;
    public TextView textoValorAPagar;
    public TextView textoIsencao;
    public TextView textoErroDesconto;
    public View layoutDescontoAplicado;
    public View botaoAdicionarCupom;

    public ControleValorAPagarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.mb_controle_valor_a_pagar, this);

        textoTotal = findViewById(R.id.controle_valor_total);
        textoDescricaoDesconto = findViewById(R.id.controle_valor_descricao_desconto);
        textoDesconto = findViewById(R.id.controle_valor_desconto);
        textoValorAPagar = findViewById(R.id.controle_valor_a_pagar);
        textoIsencao = findViewById(R.id.controle_valor_isencao);
        textoErroDesconto = findViewById(R.id.controle_valor_erro_desconto);
        layoutDescontoAplicado = findViewById(R.id.controle_valor_desconto_aplicado);
        botaoAdicionarCupom = findViewById(R.id.controle_valor_adicionar_cupom);
    }

    /**
     * Shows the ticket's total and amount due. The applied coupon, or else the ticket's
     * promotion, appears with the discount (total minus due) unless the discount failed. Any
     * exemption text from an earlier fill is hidden.
     */
    public void preencher(TicketWPS ticket, MBCupomEstacionamentoWPS cupom, boolean erroDesconto) {
        textoTotal.setText(formatarCentavos(ticket.getValorTotal()));
        textoValorAPagar.setText(formatarCentavos(ticket.getValorAPagar()));
        textoIsencao.setVisibility(View.GONE);

        String descricao = descricaoDesconto(cupom, ticket);
        if (!erroDesconto && descricao != null) {
            textoDescricaoDesconto.setText(descricao);
            textoDesconto.setText(getContext().getString(R.string.mb_pagamento_valor_desconto, formatarCentavos(ticket.getValorTotal() - ticket.getValorAPagar())));
            layoutDescontoAplicado.setVisibility(View.VISIBLE);
        } else {
            layoutDescontoAplicado.setVisibility(View.GONE);
        }
    }

    /**
     * The amount due is below the minimum payment and the discount waives it: the amount due
     * becomes zero and a text names the discount, the waived amount and the minimum.
     */
    public void exibirIsencaoValorMinimo(MBCupomEstacionamentoWPS cupom, TicketWPS ticket) {
        int valorMinimo = MBFrameworkEstacionamento.getInstance(getContext()).getValorMinimoPagamentoComPromoWPS();
        textoIsencao.setText(getContext().getString(R.string.mb_pagamento_isencao_valor_minimo,
                descricaoDesconto(cupom, ticket), formatarCentavos(ticket.getValorAPagar()), formatarCentavos(valorMinimo)));
        textoIsencao.setVisibility(View.VISIBLE);
        textoValorAPagar.setText(formatarCentavos(0));
    }

    /**
     * Shows the discount error message under the amounts; an empty message hides it. The
     * callback then does the screen's part for the same message.
     */
    public void exibirErroDesconto(String mensagem, Runnable callback) {
        if (mensagem == null || mensagem.isEmpty()) {
            textoErroDesconto.setText("");
            textoErroDesconto.setVisibility(View.GONE);
        } else {
            textoErroDesconto.setText(mensagem);
            textoErroDesconto.setVisibility(View.VISIBLE);
        }
        callback.run();
    }

    /**
     * Title of the applied coupon, or else of the ticket's promotion (id above 0), or null when
     * no discount is applied.
     */
    private String descricaoDesconto(MBCupomEstacionamentoWPS cupom, TicketWPS ticket) {
        if (cupom != null) {
            return cupom.getTitulo();
        }
        if (ticket.promocao != null && ticket.promocao.getIdPromocao() > 0) {
            return ticket.promocao.getTitulo();
        }
        return null;
    }

    private static String formatarCentavos(int centavos) {
        return FormatadorMoeda.formatar(centavos / 100.0);
    }
}
