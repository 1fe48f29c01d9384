/*
 * Subclass of ListarPromocoesEstacionamentoActivity. readTicket takes a Ticket from the intent
 * extra ticketLinkc. loadPromocoes opens a cancellable loading dialog and starts a
 * PromocoesLinkcTask for that ticket's number. The ConsultaListener callbacks fill the ListView
 * with a PromocoesLinkcAdapter, or show the empty-list layout. On error they instead show either a
 * no-internet layout or the empty list with a Snackbar. A successful result for request code 101
 * is passed on unchanged to this activity's caller.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import br.com.ralratro.mbframeworkestacionamento.adapters.PromocoesLinkcAdapter;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaListener;
import br.com.ralratro.mbframeworkestacionamento.conexao.PromocoesLinkcTask;
import br.com.ralratro.mbframeworkestacionamento.modelo.Ticket;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class ListarPromocoesEstacionamentoLinkcActivity extends ListarPromocoesEstacionamentoActivity implements ConsultaListener {

	public ArrayList promocoes;
	public Ticket ticket;
	public PromocoesLinkcTask promocoesTask;
	public PromocoesLinkcAdapter adapter;

	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public final void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only an OK result for request 101 closes this screen and forwards data as is; any other
		// result leaves the list open.
		if (requestCode == 101 && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public final void onBackPressed() {
		// Back press sets RESULT_CANCELED before leaving.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public final void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs after super.onCreate has already called readTicket and loadPromocoes, so the
		// task may already be running when the list is set here. The success callback then
		// replaces the list with the result.
		this.promocoes = new ArrayList();
	}
		
	@Override
	public final void onDestroy() {
		// The task is cancelled before super.onDestroy, and the base version then closes the
		// dialog.
		if (promocoesTask != null) {
			promocoesTask.cancelar();
			promocoesTask = null;
		}
		super.onDestroy();
	}

	@Override
	public final void readTicket() {
		Intent intent = getIntent();
		if (intent != null) {
			ticket = intent.getParcelableExtra("ticketLinkc");
		}
	}

	@Override
	public final String getTicketId() {
		// Returns null when no ticket was read; the base class passes this value to its refresh
		// logging.
		return ticket != null ? ticket.numero : null;
	}

	@Override
	public final void onConsultaErro(ConexaoRequest conexaoRequest) {
		if (isFinishing()) {
			return;
		}

		// The dialog is closed before the error branch is chosen, so it goes away in both cases.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// these error codes show the no-internet layout instead of the list
		if (conexaoRequest.erro.codigo == ConexaoRequest.SEM_CONEXAO
				|| conexaoRequest.erro.codigo == ConexaoRequest.RESPOSTA_INVALIDA) {

			findViewById(R.id.promocoes_estacionamento_wrapper_layout).setVisibility(View.GONE);
			findViewById(R.id.sem_internet_layout).setVisibility(View.VISIBLE);

		} else {
			// Any other error code shows the empty-list layout, plus the error message in a long
			// Snackbar.
			exibirListaVazia(R.id.promocoes_estacionamento_wrapper_layout);

			Snackbar.make(findViewById(R.id.lista_promocoes_estacionamento_layout), conexaoRequest.erro.getMensagem(), Snackbar.LENGTH_LONG).show();
		}
	}


	@Override
	public final void onConsultaSucesso(ConexaoRequest conexaoRequest) {
		if (isFinishing()) {
			return;
		}

		promocoes = (ArrayList) conexaoRequest.resultado;

		// Here the adapter is set before the list is made visible. The dialog is closed only after
		// the views have been updated.
		if (!promocoes.isEmpty()) {
			this.adapter = new PromocoesLinkcAdapter(this, this.promocoes);

			ListView listView = findViewById(android.R.id.list);
			listView.setAdapter(this.adapter);
			listView.setScrollingCacheEnabled(false);
			listView.setVisibility(View.VISIBLE);
			listView.setOnItemClickListener(new PromocoesLinkcItemClickListener(this));
		} else {
			exibirConteudo(null);
			exibirListaVazia(R.id.promocoes_estacionamento_wrapper_layout);
		}

		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public final void loadPromocoes() {
		// A new dialog is created on each call, including a refresh, and cancelling it is handled
		// by PromocoesLinkcCancelListener.
		progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
		progressDialog.setMessage(getString(R.string.mb_carregando));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new PromocoesLinkcCancelListener(this));
		progressDialog.show();

		// readTicket must have set ticket, because ticket.numero is read here without a null check.
		promocoesTask = new PromocoesLinkcTask(this, this, ticket.numero);
		promocoesTask.executar();
	}
	
}
