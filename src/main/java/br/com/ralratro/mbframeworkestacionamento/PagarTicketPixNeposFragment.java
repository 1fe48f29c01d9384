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
import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoVerificarPagamentoNepos;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaListener;
import br.com.ralratro.mbframeworkestacionamento.conexao.TicketQueryRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.PagamentoNepos;
import br.com.ralratro.mbframeworkestacionamento.modelo.TicketNepos;
import br.com.ralratro.mbframeworkestacionamento.modelo.TransacaoPixNepos;
import br.com.ralratro.mbframeworkestacionamento.util.DateFormatUtils;
import br.com.ralratro.mbframeworkestacionamento.util.ExtratoLoader;
import br.com.ralratro.mbframeworkestacionamento.util.FormatadorMoeda;

/**
 * Pix screen of PagarTicketPixNeposActivity. It shows the amount, the Pix code of the charge in
 * "transacao_pix" (with a copy button) and its expiry, and consults the ticket every
 * INTERVALO_CONSULTA ms while the screen is visible. Once nothing is due, the ticket's payment is
 * fetched (ConexaoVerificarPagamentoNepos) and handled as ConfirmarPedidoNeposActivity handles a
 * confirmed card payment: saved to the statement with payment type 2 (Pix; card is 1), reported to
 * the Nepos listener, and shown in ReciboNeposActivity. The activity then finishes with RESULT_OK
 * ("transacao_pix"). Without a transaction in the arguments nothing is shown or consulted.
 */
public class PagarTicketPixNeposFragment extends Fragment implements ConsultaListener {

    public static final long INTERVALO_CONSULTA = 5000;
    public static final int TIPO_PAGAMENTO_PIX = 2;

    public TransacaoPixNepos transacaoPix;
    public ConexaoRequest consulta;
    // Set once the ticket shows nothing due; from then on the payment itself is fetched.
    public boolean ticketPago;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable proximaConsulta = this::consultarPagamento;

    public PagarTicketPixNeposFragment() {
        super(R.layout.mb_pagar_ticket_pix);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() == null) {
            return;
        }
        transacaoPix = getArguments().getParcelable("transacao_pix");

        ((TextView) view.findViewById(R.id.pix_valor)).setText(FormatadorMoeda.formatar(Double.parseDouble(transacaoPix.ticket.getValorAPagar())));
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
        if (ticketPago) {
            consulta = new ConexaoVerificarPagamentoNepos(requireContext(), this, transacaoPix.ticket.numero);
        } else {
            consulta = new TicketQueryRequest(requireContext(), this, transacaoPix.ticket.numero);
        }
        consulta.executar();
    }

    @Override
    public final void onConsultaSucesso(ConexaoRequest conexaoRequest) {
        consulta = null;
        if (!isResumed()) {
            return;
        }

        if (conexaoRequest instanceof TicketQueryRequest) {
            TicketNepos ticket = (TicketNepos) conexaoRequest.resultado;
            if (Double.parseDouble(ticket.getValorAPagar()) <= 0) {
                ticketPago = true;
                consultarPagamento();
            } else {
                handler.postDelayed(proximaConsulta, INTERVALO_CONSULTA);
            }
        } else {
            pagamentoConfirmado((PagamentoNepos) conexaoRequest.resultado);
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
     * As in ConfirmarPedidoNeposActivity: the listener hears of the payment only when it was saved
     * to the statement; the receipt opens either way.
     */
    public final void pagamentoConfirmado(PagamentoNepos pagamento) {
        pagamento.tipoPagamento = TIPO_PAGAMENTO_PIX;

        MBFrameworkEstacionamento framework = MBFrameworkEstacionamento.getInstance(requireContext());
        if (ExtratoLoader.salvarPagamento(requireContext(), framework.getCodigoCliente(), framework.getMBGaragemNepos().getAgregadorIdEstacionamento(), pagamento.codigoTransacao, pagamento.numeroTicket, pagamento.dataPagamento, pagamento.tipoPagamento)) {
            if (framework.getNeposListener() != null) {
                framework.getNeposListener().sucessoAoRealizarPagamentoNepos(
                        pagamento.id, pagamento.numeroTicket, pagamento.dataPagamento,
                        pagamento.valor, pagamento.codigoTransacao, pagamento.dataEntrada, pagamento.dataSaida,
                        framework.getMBGaragemNepos().getIdEstacionamento(),
                        MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix);
            }
        }

        Intent recibo = new Intent(requireContext(), ReciboNeposActivity.class);
        recibo.putExtra("recibo_nepos", pagamento);
        recibo.putExtra("comprovante", true);
        startActivity(recibo);

        Intent resultado = new Intent();
        resultado.putExtra("transacao_pix", transacaoPix);
        requireActivity().setResult(Activity.RESULT_OK, resultado);
        requireActivity().finish();
    }
}
