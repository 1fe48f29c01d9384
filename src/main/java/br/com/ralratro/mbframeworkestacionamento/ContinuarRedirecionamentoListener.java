/*
 * Handles the step from the redirection warning to the partner's card page. The click opens a
 * blocking progress dialog and starts a card request for the framework's client code, kept in the
 * screen's requisicaoConexao field. The same object then gets the request's answer, closes the
 * progress dialog, and either launches the page or shows an error.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaListener;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequisicaoCartaoNepos;

/**
 * "Continuar" of the partner redirection warning: asks the Nepos server for the partner's card page
 * (it is also that request's listener) and opens it in ExibirSiteNeposActivity through
 * launcherCadastroCartao, whose result CadastroCartaoResultCallback handles.
 */
public class ContinuarRedirecionamentoListener implements DialogInterface.OnClickListener, ConsultaListener {

    public final PagarTicketNeposActivity activity;

    public ContinuarRedirecionamentoListener(PagarTicketNeposActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.progressDialog = new ProgressDialog(activity, R.style.MBAlertDialog);
        activity.progressDialog.setMessage(activity.getString(R.string.mb_carregando));
        activity.progressDialog.setIndeterminate(true);
        // Not cancelable, so the progress dialog stays up until one of the two answers below
        // closes it.
        activity.progressDialog.setCancelable(false);
        activity.progressDialog.show();

        // Replaces whatever request the screen's requisicaoConexao field held before.
        activity.requisicaoConexao = new RequisicaoCartaoNepos(activity, this, MBFrameworkEstacionamento.getInstance(activity).getCodigoCliente());
        activity.requisicaoConexao.executar();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onConsultaSucesso(ConexaoRequest request) {
        if (activity.isFinishing()) {
            return;
        }
        // progressDialog is the one onClick created before this request started.
        if (activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
        Intent intent = new Intent(activity, ExibirSiteNeposActivity.class);
        // The request's result is the page address as a String, handed over in the "url" extra.
        intent.putExtra("url", (String) request.resultado);
        activity.launcherCadastroCartao.launch(intent);
    }

    @Override
    public void onConsultaErro(ConexaoRequest request) {
        if (activity.isFinishing()) {
            return;
        }
        if (activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
        // An empty server message falls back to the generic unexpected-error text.
        String mensagem = activity.getString(R.string.mb_erro_conexao_inesperado);
        if (!request.erro.getMensagem().isEmpty()) {
            mensagem = request.erro.getMensagem();
        }
        activity.mostrarErro(activity, mensagem);
    }
}
