/*
 * Abstract base for parking discount lists. onCreate sets the layout and title, calls readTicket,
 * shows the content wrapper and calls loadPromocoes. The refresh menu item logs the event with the
 * ticket id and plate, resets the same views and calls loadPromocoes again. Subclasses supply
 * readTicket, loadPromocoes and getTicketId. onDestroy closes whatever dialog is left showing in
 * progressDialog.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsHelper;
import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsUtil;
import br.com.ralratro.mbframeworkestacionamento.util.EventoBuilder;

public abstract class ListarPromocoesEstacionamentoActivity extends BaseActivity {

	/**
	 * Assigned by subclasses when they load. It may still be null at destroy time, which onDestroy
	 * checks.
	 */
	public ProgressDialog progressDialog;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mb_lista_promocoes_estacionamento);
		setTituloActionBar(R.string.mb_actionbar_descontos);

		// readTicket runs before loadPromocoes, so a subclass can use its ticket while loading.
		// Both run inside the subclass's super.onCreate call, before the rest of the subclass's
		// own onCreate body.
		readTicket();

		TextView textView = findViewById(R.id.lista_vazia_texto);
		if (textView != null) {
			textView.setText(R.string.mb_nao_ha_descontos);
		}
		
		exibirConteudo(R.id.promocoes_estacionamento_wrapper_layout);
		findViewById(R.id.lista_vazia_layout).setVisibility(View.GONE);
		
		loadPromocoes();
	}
		
	@Override
	public final boolean onCreateOptionsMenu (Menu menu) {
		getMenuInflater().inflate(R.menu.mb_menu_bt_atualizar, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		// The dialog is closed after super.onDestroy here, whereas the receipt screens close it
		// before.
		super.onDestroy();

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		
		if (item.getItemId() == R.id.menu_bt_atualizar) {

			AnalyticsUtil.registrarEvento(ListarPromocoesEstacionamentoActivity.this, new EventoBuilder(R.string.mb_fb_cat_desconto_estacionamento, ListarPromocoesEstacionamentoActivity.this, "recarregar_lista"));

			// The ticket id is concatenated with an empty string, so a null id from getTicketId is
			// logged as the text null.
			AnalyticsHelper.registrarEvento(ListarPromocoesEstacionamentoActivity.this,
					getString(R.string.mb_ga_promocoes),
					getString(R.string.mb_ga_recarregar),
					null,
					getTicketId()+"",
					"",
					MBFrameworkEstacionamento.getInstance(ListarPromocoesEstacionamentoActivity.this).getPlaca(), 
					null
					);
			
			// A refresh restores the content wrapper and hides the empty layout before loading
			// again, the same steps as in onCreate.
			exibirConteudo(R.id.promocoes_estacionamento_wrapper_layout);
			findViewById(R.id.lista_vazia_layout).setVisibility(View.GONE);

			loadPromocoes();
			
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onResume() {
	    
	    AnalyticsHelper.registrarTela(this, getString(R.string.mb_ga_descontos_estacionamento), null, null);
	    AnalyticsUtil.registrarTela(this, getString(R.string.mb_fb_sw_descontos_estacionamento));
	    
	    super.onResume();
	}
	
	public abstract void loadPromocoes();

	public abstract String getTicketId();

	public abstract void readTicket();
}
