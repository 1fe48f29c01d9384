/*
 * Shows the parking receipt list from data read synchronously in onCreate by
 * ExtratoLoader.carregarComprovantes, with no network callback and no refresh menu. The loader
 * gets the client code, plus the aggregator id and the day limit from the getMBGaragemNepos
 * settings of the MBFrameworkEstacionamento instance. An empty result shows the empty-list layout;
 * otherwise an ExtratoNeposAdapter fills the ListView.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.adapters.ExtratoNeposAdapter;
import br.com.ralratro.mbframeworkestacionamento.conexao.ExtratoNeposTask;
import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsHelper;
import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsUtil;
import br.com.ralratro.mbframeworkestacionamento.util.ExtratoLoader;

import java.util.ArrayList;

public class ExtratoNeposActivity extends BaseActivity {

	public ExtratoNeposTask extratoTask;
	public ArrayList extratos;
	public ProgressDialog progressDialog;
	public ExtratoNeposAdapter adapter;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public final void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mb_extrato_estacionamento);
		setTituloActionBar(R.string.mb_actionbar_comprovantes);

		extratos = new ArrayList();
		TextView textView = findViewById(R.id.lista_vazia_texto);
		if (textView != null) {
			textView.setText(R.string.mb_nao_ha_pagamento_extrato);
		}

		// The wrapper is shown and the empty layout hidden before loading, so only the empty
		// branch below changes what is visible.
		exibirConteudo(R.id.extrato_wrapper_layout);
		findViewById(R.id.lista_vazia_layout).setVisibility(View.GONE);

		// The framework instance is fetched with the application context three times, and each
		// call supplies one argument for the loader.
		extratos = ExtratoLoader.carregarComprovantes(this, MBFrameworkEstacionamento.getInstance(getApplicationContext())
				.getCodigoCliente(), MBFrameworkEstacionamento.getInstance(getApplicationContext())
				.getMBGaragemNepos().getAgregadorIdEstacionamento(), 
				MBFrameworkEstacionamento.getInstance(getApplicationContext())
				.getMBGaragemNepos().getLimiteDiasComprovantes());

		// Zero receipts clears the content area and shows the empty-list layout. Otherwise item
		// clicks go to ExtratoNeposItemClickListener, which is given this activity.
		if (extratos.size() == 0) {
			exibirConteudo(null);
			exibirListaVazia(R.id.extrato_wrapper_layout);
		} else {
			ListView listView = findViewById(android.R.id.list);
			listView.setScrollingCacheEnabled(false);
			listView.setOnItemClickListener(new ExtratoNeposItemClickListener(this));

			adapter = new ExtratoNeposAdapter(this, extratos);
			listView.setAdapter(adapter);
		}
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
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

}
