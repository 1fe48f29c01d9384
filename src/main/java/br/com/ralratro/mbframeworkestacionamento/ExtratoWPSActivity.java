/*
 * Shows the parking receipt list fetched by ExtratoWPSTask. Both onCreate and the refresh menu
 * item go through loadExtrato, which starts the task for the current client code and opens a
 * cancellable loading dialog. The ConsultaListener callbacks close the dialog. On success they
 * bind an ExtratoWPSAdapter to the ListView or show the empty-list layout; on error they show the
 * empty-list layout. onDestroy cancels the pending task and closes the dialog through the same
 * fields.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.adapters.ExtratoWPSAdapter;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaListener;
import br.com.ralratro.mbframeworkestacionamento.conexao.ExtratoWPSTask;
import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsHelper;
import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsUtil;
import br.com.ralratro.mbframeworkestacionamento.util.EventoBuilder;

import java.util.ArrayList;

public class ExtratoWPSActivity extends BaseActivity implements ConsultaListener {

	public ExtratoWPSTask extratoTask;
	public ArrayList extratos;
	public ProgressDialog progressDialog;
	public ExtratoWPSAdapter adapter;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.mb_extrato_estacionamento);
        setTituloActionBar(R.string.mb_actionbar_comprovantes);
        
        extratos = new ArrayList();
        // The empty-state text is set only when the layout contains this view.
        TextView textView = findViewById(R.id.lista_vazia_texto);
        if (textView != null) {
        	textView.setText(R.string.mb_nao_ha_pagamento_extrato);
        }
        
        loadExtrato();
	}
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mb_menu_bt_atualizar, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		
		// A refresh logs to both analytics helpers and then calls loadExtrato, which replaces the
		// task and the dialog held in the fields.
		if (item.getItemId() == R.id.menu_bt_atualizar) {

			AnalyticsUtil.registrarEvento(this, new EventoBuilder(R.string.mb_fb_cat_recibos_estacionamento, this, "recarregar_lista"));
			AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_lista_extrato), getString(R.string.mb_ga_recarregar), null);

			loadExtrato();

			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public final void onResume() {
	    super.onResume();
	    
	    AnalyticsHelper.registrarTela(this, getString(R.string.mb_ga_lista_extrato), null, null);
	    AnalyticsUtil.registrarTela(this, getString(R.string.mb_fb_sw_recibos_pagamentos_estacionamento));
	}
	
	@Override
	public final void onDestroy() {
		if (extratoTask != null) {
			extratoTask.cancelar();
			extratoTask = null;
		}
		// No callback dismisses the loading dialog once the request is cancelled.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	public final void loadExtrato() {
		
        // Resets to the content wrapper with the empty layout hidden, so a refresh after an empty
        // or failed result starts from the loading state.
        exibirConteudo(R.id.extrato_wrapper_layout);
        findViewById(R.id.lista_vazia_layout).setVisibility(View.GONE);
        
        // Unlike ExtratoLinkcActivity, the task receives the activity itself as its context as
        // well as its listener.
        extratoTask = new ExtratoWPSTask(this, this, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
        extratoTask.executar();
        
        progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
		progressDialog.setMessage(getString(R.string.mb_carregando));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		// If the user cancels the dialog with back, control passes to ExtratoWPSCancelListener
		// with this activity.
		progressDialog.setOnCancelListener(new ExtratoWPSCancelListener(this));
		progressDialog.show();
    }

	@Override
	public final void onConsultaSucesso(ConexaoRequest conexaoRequest) {

		// A result that arrives while the activity is finishing is ignored, so no views are
		// updated after the user has left.
		if (isFinishing()) {
			return;
		}

		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		extratos = (ArrayList) conexaoRequest.resultado;

		// An empty list clears the content area and shows the empty-list layout. Otherwise a fresh
		// adapter is attached, so each successful refresh replaces the earlier list.
		if (extratos.size() == 0) {
			exibirConteudo(null);
			exibirListaVazia(R.id.extrato_wrapper_layout);
		} else {
			ListView listView = findViewById(android.R.id.list);
			listView.setScrollingCacheEnabled(false);
			listView.setOnItemClickListener(new ExtratoWPSItemClickListener(this));

			adapter = new ExtratoWPSAdapter(this, extratos);
			listView.setAdapter(adapter);
		}
	}

	@Override
	public final void onConsultaErro(ConexaoRequest conexaoRequest) {
		
		if (isFinishing()) {
			return;
		}
		
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		// An error ends in the same empty-list layout as an empty result, with no error message
		// shown.
		exibirListaVazia(R.id.extrato_wrapper_layout);
	}

}
