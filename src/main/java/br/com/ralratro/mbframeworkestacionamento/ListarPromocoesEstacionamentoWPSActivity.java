/*
 * Loads the parking promotions for a ticket taken from the launching intent, lists them, and
 * reports failures. loadPromocoes shows a cancelable progress dialog and starts a
 * ConsultaPromocoesTask for the ticket code. The task answers through onConsultaSucesso or
 * onConsultaErro. Both callbacks dismiss the dialog, and both ignore results once the activity is
 * finishing. A chosen promotion screen that returns OK under request 101 is relayed to this
 * activity's caller. Back reports a cancel, and onDestroy cancels any query still pending.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import br.com.ralratro.mbframeworkestacionamento.adapters.PromocaoAdapter;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaListener;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaPromocoesTask;
import br.com.ralratro.mbframeworkestacionamento.modelo.TicketWPS;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class ListarPromocoesEstacionamentoWPSActivity extends
        ListarPromocoesEstacionamentoActivity implements ConsultaListener {

  public ConsultaPromocoesTask consultaTask;
  public ArrayList promocoes;
  public TicketWPS ticket;
  public PromocaoAdapter adapter;

  @Override
  public final void onConsultaSucesso(final ConexaoRequest req) {
    // Results that arrive after finishing began are dropped, so no views or dialog of a closing
    // activity are touched.
    if (isFinishing())
      return;

    // An empty result does not fill the ListView; it shows the empty state inside the promotions
    // wrapper layout instead.
    this.promocoes = (ArrayList) req.resultado;
    if (promocoes.isEmpty()) {
      exibirConteudo(null);
      exibirListaVazia(R.id.promocoes_estacionamento_wrapper_layout);
    } else {
      adapter = new PromocaoAdapter(this, promocoes);
      ListView list = findViewById(android.R.id.list);
      list.setAdapter(adapter);
      list.setScrollingCacheEnabled(false);
      list.setVisibility(View.VISIBLE);
      // Item taps are handed to PromocaoItemClickListener, which holds this activity.
      list.setOnItemClickListener(new PromocaoItemClickListener(this));
    }
    // Reached on both the empty and non-empty paths. It relies on loadPromocoes having created
    // progressDialog.
    if (progressDialog.isShowing())
      progressDialog.dismiss();
  }

  @Override
  public final void readTicket() {
    Intent data = getIntent();
    if (data != null) {
      // If there is no intent, ticket stays null and getTicketId returns null.
      this.ticket = data.getParcelableExtra("ticket");
    }
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request 101 returning RESULT_OK is relayed: its data goes back unchanged to this
    // activity's caller and this screen closes. Any other result keeps the list open.
    if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
      setResult(Activity.RESULT_OK, data);
      finish();
    }
  }

  @Override
  public final void onBackPressed() {
    // The result is set before super so the caller sees RESULT_CANCELED when the activity
    // finishes.
    setResult(Activity.RESULT_CANCELED);
    super.onBackPressed();
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Starts from an empty list until a query result replaces it.
    this.promocoes = new ArrayList();
  }

  @Override
  public final String getTicketId() {
    if (ticket != null) {
      return ticket.codigo;
    }
    return null;
  }

  @Override
  public final void onDestroy() {
    // Cancelling stops a late callback from reaching a destroyed activity, and clearing the field
    // prevents a second cancel.
    if (consultaTask != null) {
      consultaTask.cancelar();
      consultaTask = null;
    }
    super.onDestroy();
  }

  @Override
  public final void onConsultaErro(final ConexaoRequest req) {
    if (isFinishing())
      return;

    if (progressDialog.isShowing())
      progressDialog.dismiss();

    // The error path expects req.erro to be filled in.
    int codigoErro = req.erro.codigo;
    // SEM_CONEXAO and RESPOSTA_INVALIDA swap the promotions wrapper for the no-internet layout. Any
    // other code shows the error's message in a snackbar.
    if (codigoErro == ConexaoRequest.SEM_CONEXAO || codigoErro == ConexaoRequest.RESPOSTA_INVALIDA) {
      findViewById(R.id.promocoes_estacionamento_wrapper_layout).setVisibility(View.GONE);
      findViewById(R.id.sem_internet_layout).setVisibility(View.VISIBLE);
    } else {
      String mensagemErro = req.erro.getMensagem();
      Snackbar.make(findViewById(R.id.lista_promocoes_estacionamento_layout),
              mensagemErro, Snackbar.LENGTH_LONG).show();
    }
  }

  @Override
  public final void loadPromocoes() {
    this.progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
    progressDialog.setMessage(getString(R.string.mb_carregando));
    progressDialog.setIndeterminate(true);
    // The user may cancel the dialog; ProgressCancelListener is told when that happens.
    progressDialog.setCancelable(true);
    progressDialog.setOnCancelListener(new ProgressCancelListener(this));
    progressDialog.show();

    // Needs ticket to be set already, because its code is read directly.
    this.consultaTask = new ConsultaPromocoesTask(this, this, ticket.codigo);
    consultaTask.executar();
  }
}
