package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaListener;
import br.com.ralratro.mbframeworkestacionamento.conexao.TicketConsultRequest;
import br.com.ralratro.mbframeworkestacionamento.modelo.Ticket2;

/**
 * Entry screen of EstacionamentoWPSActivity: the user types the ticket code and consults it. A
 * consulted ticket opens PagarTicketWPSActivity ("ticket"); a failed consult shows the error and
 * stays, and the WPS listener is told through erroAoRealizarConsulta.
 */
public class EstacionamentoWPSFragment extends Fragment implements ConsultaListener {

    public EditText campoCodigo;
    public ProgressDialog progressDialog;
    public TicketConsultRequest consulta;
    public String codigoConsultado;

    public EstacionamentoWPSFragment() {
        super(R.layout.mb_estacionamento_consulta);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        campoCodigo = view.findViewById(R.id.consulta_codigo_ticket);
        view.findViewById(R.id.consulta_bt_consultar).setOnClickListener(this::consultar);
    }

    @Override
    public void onDestroyView() {
        // No result reaches a screen that is gone, and the dialog does not outlive its window.
        cancelarConsulta(null);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Consults the typed code. The request carries a Ticket2 holding only the code; an empty
     * field asks for the code instead.
     */
    public final void consultar(View view) {
        codigoConsultado = campoCodigo.getText().toString().trim();
        if (codigoConsultado.isEmpty()) {
            campoCodigo.setError(getString(R.string.mb_informe_codigo_ticket));
            return;
        }

        Ticket2 ticket = new Ticket2();
        ticket.codigo = codigoConsultado;

        progressDialog = new ProgressDialog(requireContext(), R.style.MBAlertDialog);
        progressDialog.setMessage(getString(R.string.mb_consultando));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(this::cancelarConsulta);
        progressDialog.show();

        consulta = new TicketConsultRequest(requireContext(), this, ticket, MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente());
        consulta.executar();
    }

    /**
     * Drops the running consult, so its result is never delivered.
     */
    public final void cancelarConsulta(DialogInterface dialog) {
        if (consulta != null) {
            consulta.cancelar();
            consulta = null;
        }
    }

    @Override
    public final void onConsultaSucesso(ConexaoRequest conexaoRequest) {
        consulta = null;
        if (!isAdded()) {
            return;
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        Ticket2 ticket = (Ticket2) conexaoRequest.resultado;
        // As on the payment screen, the ticket keeps the code that was consulted whatever the
        // response carries.
        ticket.codigo = codigoConsultado;

        Intent intent = new Intent(requireContext(), PagarTicketWPSActivity.class);
        intent.putExtra("ticket", ticket);
        startActivity(intent);
    }

    @Override
    public final void onConsultaErro(ConexaoRequest conexaoRequest) {
        consulta = null;
        if (!isAdded()) {
            return;
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // An empty server message falls back to the generic connection-error text.
        String mensagem = conexaoRequest.erro.getMensagem();
        if (mensagem.equalsIgnoreCase("")) {
            mensagem = getString(R.string.mb_erro_conexao_inesperado);
        }

        if (MBFrameworkEstacionamento.getInstance(requireContext()).getWPSListener() != null) {
            MBFrameworkEstacionamento.getInstance(requireContext()).getWPSListener().erroAoRealizarConsulta(codigoConsultado, getString(R.string.mb_erro), mensagem, String.valueOf(conexaoRequest.erro.codigo));
        }

        ((BaseActivity) requireActivity()).mostrarErro(requireActivity(), mensagem);
    }
}
