package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaListener;
import br.com.ralratro.mbframeworkestacionamento.conexao.TicketConsultRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.PixTransaction;
import br.com.ralratro.mbframeworkestacionamento.modelo.Ticket2;
import br.com.ralratro.mbframeworkestacionamento.util.DateFormatUtils;
import br.com.ralratro.mbframeworkestacionamento.util.FormatadorMoeda;

/**
 * Pix screen of PagarTicketPixWPSActivity. It shows the amount, the Pix code of the charge in
 * "transacao_pix" (with a copy button) and its expiry, and consults the ticket every
 * INTERVALO_CONSULTA ms while the screen is visible. Once nothing is due the ticket is paid: the
 * WPS listener gets sucessoAoRealizarPagamento (Pix), the receipt opens, and the activity finishes
 * with RESULT_OK ("transacao_pix", "ticket"), which PagarTicketWPSActivity (request 110) takes as
 * the end of the flow. Without a transaction in the arguments nothing is shown or consulted.
 */
public class PagarTicketPixWPSFragment extends Fragment implements ConsultaListener {

    public static final long INTERVALO_CONSULTA = 5000;

    public PixTransaction transacaoPix;
    public TicketConsultRequest consulta;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable proximaConsulta = this::consultarPagamento;

    public PagarTicketPixWPSFragment() {
        super(R.layout.mb_pagar_ticket_pix);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() == null) {
            return;
        }
        transacaoPix = getArguments().getParcelable("transacao_pix");

        if (getArguments().getBoolean("erroAoAplicarDesconto", false)) {
            view.findViewById(R.id.pix_aviso_desconto).setVisibility(View.VISIBLE);
        }

        // WPS amounts are cents: 1500 shows as R$ 15,00.
        ((TextView) view.findViewById(R.id.pix_valor)).setText(FormatadorMoeda.formatar(transacaoPix.ticket.getValorAPagar() / 100.0));
        ((TextView) view.findViewById(R.id.pix_codigo)).setText(transacaoPix.codigoPix);

        if (transacaoPix.dataExpiracao != null) {
            TextView validade = view.findViewById(R.id.pix_validade);
            validade.setText(getString(R.string.mb_pix_validade, DateFormatUtils.formatar(transacaoPix.dataExpiracao)));
            validade.setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.pix_bt_copiar).setOnClickListener(this::copiarCodigo);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (transacaoPix != null) {
            handler.postDelayed(proximaConsulta, INTERVALO_CONSULTA);
        }
    }

    @Override
    public void onPause() {
        // Polling runs only while the screen is visible; onResume starts it again.
        handler.removeCallbacks(proximaConsulta);
        if (consulta != null) {
            consulta.cancelar();
            consulta = null;
        }
        super.onPause();
    }

    public final void copiarCodigo(View view) {
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.mb_pix), transacaoPix.codigoPix));
        Toast.makeText(requireContext(), R.string.mb_pix_codigo_copiado, Toast.LENGTH_SHORT).show();
    }

    public final void consultarPagamento() {
        consulta = new TicketConsultRequest(requireContext(), this, transacaoPix.ticket, MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente());
        consulta.executar();
    }

    @Override
    public final void onConsultaSucesso(ConexaoRequest conexaoRequest) {
        consulta = null;
        if (!isResumed()) {
            return;
        }

        Ticket2 consultado = (Ticket2) conexaoRequest.resultado;
        if (consultado.getValorAPagar() <= 0) {
            pagamentoConfirmado(consultado);
        } else {
            handler.postDelayed(proximaConsulta, INTERVALO_CONSULTA);
        }
    }

    @Override
    public final void onConsultaErro(ConexaoRequest conexaoRequest) {
        consulta = null;
        // A failed consult says nothing about the payment: the next one is tried.
        if (isResumed()) {
            handler.postDelayed(proximaConsulta, INTERVALO_CONSULTA);
        }
    }

    /**
     * The charged ticket keeps the amounts it was charged with and takes the payment data of the
     * consult, as the card flow does with its payment answer; an exit limit of epoch 0 counts as
     * absent. The applied coupon is read before PagarTicketWPSActivity clears it on RESULT_OK.
     */
    public final void pagamentoConfirmado(Ticket2 consultado) {
        Ticket2 ticket = transacaoPix.ticket;
        if (consultado.dataLimiteSaida != null && consultado.dataLimiteSaida.getTime() != 0L) {
            ticket.dataLimiteSaida = consultado.dataLimiteSaida;
        }
        if (consultado.dataPagamento != null) {
            ticket.setDataPagamento(consultado.dataPagamento.getTime());
        }
        ticket.dataTransacao = consultado.dataTransacao;
        ticket.codigoAutorizacao = consultado.codigoAutorizacao;
        ticket.idPagamento = consultado.idPagamento;

        MBFrameworkEstacionamento framework = MBFrameworkEstacionamento.getInstance(requireContext());
        if (framework.getWPSListener() != null) {
            MBCupomEstacionamentoWPS cupom = framework.getCupomEstacionamentoWPSAplicado();
            // Same arguments as the card payment on PagarTicketWPSActivity, with the Pix
            // transaction id in place of the card transaction code.
            framework.getWPSListener().sucessoAoRealizarPagamento(
                    DateFormatUtils.formatar(ticket.dataTransacao),
                    ticket.codigo,
                    DateFormatUtils.formatar(ticket.dataPagamento),
                    ticket.getValorAPagar(),
                    ticket.getValorTotal() - ticket.getValorAPagar(),
                    null,
                    null,
                    transacaoPix.idTransacao,
                    ticket.codigoAutorizacao,
                    String.valueOf(ticket.idPagamento),
                    ticket.promocao != null ? ticket.promocao.getIdPromocao() : 0,
                    cupom != null ? cupom.getIdCupom() : null,
                    framework.getPlaca(),
                    framework.getValorMinimoPagamentoComPromoWPS(),
                    MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix
            );
        }

        Intent comprovante = new Intent(requireContext(), ComprovantePagamentoEstacionamentoActivity.class);
        comprovante.putExtra("ticket", ticket);
        startActivity(comprovante);

        Intent resultado = new Intent();
        resultado.putExtra("transacao_pix", transacaoPix);
        resultado.putExtra("ticket", ticket);
        requireActivity().setResult(Activity.RESULT_OK, resultado);
        requireActivity().finish();
    }
}
