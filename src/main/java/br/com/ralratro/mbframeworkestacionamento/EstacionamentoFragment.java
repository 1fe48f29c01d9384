package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaListener;

/**
 * Common part of the entry screens EstacionamentoWPSFragment and EstacionamentoNeposFragment: the
 * user types the ticket code and consults it behind a cancelable progress dialog. The subclass
 * makes the request and opens the payment screen; a failed consult shows the error and stays.
 */
public abstract class EstacionamentoFragment extends Fragment implements ConsultaListener {

    public EditText campoCodigo;
    public ProgressDialog progressDialog;
    public ConexaoRequest consulta;
    public String codigoConsultado;

    public EstacionamentoFragment() {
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
     * Consults the typed code; an empty field asks for it instead.
     */
    public final void consultar(View view) {
        codigoConsultado = campoCodigo.getText().toString().trim();
        if (codigoConsultado.isEmpty()) {
            campoCodigo.setError(getString(R.string.mb_informe_codigo_ticket));
            return;
        }

        progressDialog = new ProgressDialog(requireContext(), R.style.MBAlertDialog);
        progressDialog.setMessage(getString(R.string.mb_consultando));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(this::cancelarConsulta);
        progressDialog.show();

        consulta = criarConsulta(codigoConsultado);
        consulta.executar();
    }

    /**
     * The request that consults the ticket with this code.
     */
    public abstract ConexaoRequest criarConsulta(String codigo);

    /**
     * Opens the payment screen for the consulted ticket.
     */
    public abstract void abrirTicket(ConexaoRequest conexaoRequest);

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
        abrirTicket(conexaoRequest);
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
        mostrarErro(conexaoRequest, mensagem);
    }

    /**
     * Shows the error of a failed consult.
     */
    public void mostrarErro(ConexaoRequest conexaoRequest, String mensagem) {
        ((BaseActivity) requireActivity()).mostrarErro(requireActivity(), mensagem);
    }
}
