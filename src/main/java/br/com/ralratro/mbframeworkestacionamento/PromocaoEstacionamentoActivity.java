/*
 * Base screen for a parking discount. onCreate sets the layout and title, then asks the subclass
 * to load its ticket; subclasses also show a promotion by code and supply the invoice code.
 * solicitarNotaFiscal shows a non-cancelable progress dialog, then queues
 * SolicitacaoNotaFiscalRunnable on the task's executor. The same progressDialog field is dismissed
 * in onDestroy if it is still showing.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.os.Bundle;

import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsHelper;
import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsUtil;

public abstract class PromocaoEstacionamentoActivity extends  BaseActivity {

	public ProgressDialog progressDialog;

	public abstract void exibirPromocao(String codigo);
	public abstract void carregarTicket();
	public abstract String getCodigoNotaFiscal();

	public final void solicitarNotaFiscal() {
        SolicitacaoNotaFiscalTask solicitacaoNotaFiscal = new SolicitacaoNotaFiscalTask(this);

        progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);

        progressDialog.setMessage(getString(R.string.mb_carregando));
        progressDialog.setIndeterminate(true);
        // Non-cancelable, so the user cannot dismiss it while the invoice request runs.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The dialog is already showing before the work is queued, so it covers the whole request.
        solicitacaoNotaFiscal.executor.execute(new SolicitacaoNotaFiscalRunnable(solicitacaoNotaFiscal));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mb_promocao_estacionamento);
		setTituloActionBar(R.string.mb_actionbar_desconto);
		// Called after setContentView, so the layout already exists when the subclass loads the
		// ticket.
		carregarTicket();
	}
	
	
	
	/**
	 * Method called just before the end of the activity lifecycle.
	 */
	@Override
	public void onDestroy() {
		/* Fechar a caixa de diálogo caso ainda esteja aberta */
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	public final void onResume() {
		// Both analytics registrations run on every resume, before super.onResume.
		AnalyticsHelper.registrarTela(this, getString(R.string.mb_ga_desconto_estacionamento), null, null);
        AnalyticsUtil.registrarTela(this, getString(R.string.mb_fb_sw_desconto_estacionamento));
		super.onResume();
	}

}
