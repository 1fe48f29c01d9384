package br.com.ralratro.mbframeworkestacionamento;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Date;

import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaListener;
import br.com.ralratro.mbframeworkestacionamento.util.DateFormatUtils;
import br.com.ralratro.mbframeworkestacionamento.util.FormatadorMoeda;

/**
 * Common part of PagarTicketPixWPSFragment and PagarTicketPixNeposFragment: shows the Pix charge
 * in "transacao_pix" (amount, code with a copy button, expiry) and runs consultarPagamento every
 * INTERVALO_CONSULTA ms while the screen is visible; a failed consult is tried again. Without a
 * transaction in the arguments nothing is shown or consulted.
 */
public abstract class PagarTicketPixFragment<T extends Parcelable> extends Fragment implements ConsultaListener {

    public static final long INTERVALO_CONSULTA = 5000;

    public T transacaoPix;
    public ConexaoRequest consulta;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable proximaConsulta = this::consultarPagamento;

    public PagarTicketPixFragment() {
        super(R.layout.mb_pagar_ticket_pix);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() == null) {
            return;
        }
        transacaoPix = getArguments().getParcelable("transacao_pix");
        exibirTransacao(view);
        view.findViewById(R.id.pix_bt_copiar).setOnClickListener(this::copiarCodigo);
    }

    /**
     * Shows transacaoPix through exibirCobranca.
     */
    public abstract void exibirTransacao(View view);

    public final void exibirCobranca(View view, double valor, String codigoPix, Date dataExpiracao) {
        ((TextView) view.findViewById(R.id.pix_valor)).setText(FormatadorMoeda.formatar(valor));
        ((TextView) view.findViewById(R.id.pix_codigo)).setText(codigoPix);

        if (dataExpiracao != null) {
            TextView validade = view.findViewById(R.id.pix_validade);
            validade.setText(getString(R.string.mb_pix_validade, DateFormatUtils.formatar(dataExpiracao)));
            validade.setVisibility(View.VISIBLE);
        }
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
        CharSequence codigoPix = ((TextView) requireView().findViewById(R.id.pix_codigo)).getText();
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.mb_pix), codigoPix));
        Toast.makeText(requireContext(), R.string.mb_pix_codigo_copiado, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts the next consult, kept in consulta.
     */
    public abstract void consultarPagamento();

    @Override
    public final void onConsultaErro(ConexaoRequest conexaoRequest) {
        consulta = null;
        // A failed consult says nothing about the payment: the next one is tried.
        if (isResumed()) {
            handler.postDelayed(proximaConsulta, INTERVALO_CONSULTA);
        }
    }
}
