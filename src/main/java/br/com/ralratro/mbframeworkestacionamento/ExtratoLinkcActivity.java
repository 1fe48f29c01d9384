/*
 * Shows the parking receipt list returned by ExtratoLinkcTask. Both onCreate and the refresh menu
 * item call loadExtrato, which starts the task for the current client code and opens a cancellable
 * loading dialog. The task reports back through the two ConsultaListener callbacks. Each callback
 * closes the dialog. On success it fills the ListView through an ExtratoLinkcAdapter or shows the
 * empty-list layout; on error it shows the empty-list layout. The extratoTask and progressDialog
 * fields hold the request in flight and its dialog, so onDestroy can cancel the one and close the
 * other.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.adapters.ExtratoLinkcAdapter;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConexaoRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.ConsultaListener;
import br.com.ralratro.mbframeworkestacionamento.conexao.ExtratoLinkcTask;
import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsHelper;
import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsUtil;
import br.com.ralratro.mbframeworkestacionamento.util.EventoBuilder;

import java.util.ArrayList;

public class ExtratoLinkcActivity extends BaseActivity implements ConsultaListener {

    public ExtratoLinkcTask extratoTask;
    /**
     * Starts as an empty list in onCreate and is replaced by the task result on success; the
     * adapter is built over this same list.
     */
    public ArrayList extratos;
    public ProgressDialog progressDialog;
    public ExtratoLinkcAdapter adapter;

    /* (non-Javadoc)
         * @see android.app.Activity#onCreate(android.os.Bundle)
         */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mb_extrato_estacionamento);
        setTituloActionBar(R.string.mb_actionbar_comprovantes);

        extratos = new ArrayList();
        // The empty-state text is set only when the layout contains this view; if it is absent,
        // the step is skipped.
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

        // A refresh logs the event to both analytics helpers and then reruns loadExtrato, which
        // replaces extratoTask and progressDialog with new instances.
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

        // Puts the screen back to the content wrapper with the empty layout hidden, so a refresh
        // after an empty or failed result starts again from the loading state.
        exibirConteudo(R.id.extrato_wrapper_layout);
        findViewById(R.id.lista_vazia_layout).setVisibility(View.GONE);

        // The task gets the application context and this activity as the listener that receives
        // onConsultaSucesso or onConsultaErro.
        extratoTask = new ExtratoLinkcTask(getApplication(), this, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
        extratoTask.executar();


        progressDialog = new ProgressDialog(this, R.style.MBAlertDialog);
        progressDialog.setMessage(getString(R.string.mb_carregando));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        // If the user cancels the dialog with back, control passes to ExtratoLinkcCancelListener,
        // which is given this activity.
        progressDialog.setOnCancelListener(new ExtratoLinkcCancelListener(this));
        progressDialog.show();
    }

    @Override
    public final void onConsultaSucesso(ConexaoRequest conexaoRequest) {

        // Once the activity is finishing, the result is dropped so no views are touched after the
        // user has left.
        if (isFinishing()) {
            return;
        }

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        extratos = (ArrayList) conexaoRequest.resultado;

        // An empty result clears the content area and shows the empty-list layout in place of the
        // wrapper. Otherwise a new adapter is attached on each success, so a refresh replaces the
        // earlier list.
        if (extratos.size() == 0) {
            exibirConteudo(null);
            exibirListaVazia(R.id.extrato_wrapper_layout);
        } else {
            ListView listView = findViewById(android.R.id.list);
            listView.setScrollingCacheEnabled(false);
            listView.setOnItemClickListener(new ExtratoLinkcItemClickListener(this));

            adapter = new ExtratoLinkcAdapter(this, extratos);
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

        // Every error is shown the same way as an empty result, with no message to the user.
        exibirListaVazia(R.id.extrato_wrapper_layout);
    }

}
