/*
 * Lists the parking coupons passed in the launching intent under the key cuponsEstacionamento. It
 * hands them to a CuponsListFragment through its arguments under the same key, or shows the
 * empty-list layout when there are none. When the request with code 1001 returns a coupon, the
 * activity logs the choice to both analytics helpers and finishes. It returns that coupon to its
 * own caller under the key cupom.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsHelper;
import br.com.ralratro.mbframeworkestacionamento.util.AnalyticsUtil;
import br.com.ralratro.mbframeworkestacionamento.util.EventoBuilder;

import java.util.ArrayList;

public class ListarCuponsEstacionamentoWPSActivity extends BaseActivity implements CupomSelectionListener {

	public ArrayList cupons;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mb_lista_cupons_estacionamento);
		setTituloActionBar(R.string.mb_actionbar_cupons);

		// Default list for the case with no intent. If the intent lacks the extra,
		// getParcelableArrayListExtra returns null, and the check below covers that.
		this.cupons = new ArrayList();

		Intent intent = getIntent();
		if (intent != null) {
			this.cupons = intent.getParcelableArrayListExtra("cuponsEstacionamento");
		}

		TextView textView = findViewById(R.id.lista_vazia_texto);
		if (textView != null) {
			textView.setText(R.string.mb_nao_ha_cupons);
		}
		
		// A null list and an empty list both lead to the empty-list layout, so no fragment is
		// added.
		if (this.cupons == null || this.cupons.size() == 0) {
			exibirConteudo(null);
			exibirListaVazia(R.id.cupons_estacionamento_wrapper_layout);

		} else {
			
			ListFragment listFragment = new CuponsListFragment();
			Bundle args = new Bundle();
			args.putParcelableArrayList("cuponsEstacionamento", this.cupons);
			listFragment.setArguments(args);
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// replace swaps out any fragment already in the container before adding the new one.
			fragmentTransaction.replace(R.id.cupons_estacionamento_lista_frag, listFragment);
			fragmentTransaction.commit();
		}
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // Check which request we're responding to
	    if (requestCode == 1001) {
	        // Make sure the request was successful
	        if (resultCode == RESULT_OK && data != null) {

				// The coupon id is sent to both analytics helpers, as a string in each.
				MBCupomEstacionamentoWPS cupom = data.getParcelableExtra("cupom");
				EventoBuilder evento = new EventoBuilder(R.string.mb_fb_cat_cupom_estacionamento, this, "aplicar_desconto");
				evento.parametros.putString("cupom_id", String.valueOf(cupom.getIdCupom()));
				AnalyticsUtil.registrarEvento(this, evento);
				AnalyticsHelper.registrarEvento(this, getString(R.string.mb_ga_cupons_estacionamento), getString(R.string.mb_ga_aplicou_cupom_estacionamento), null, null, cupom.getIdCupom()+"");

				// A new intent carries only the coupon back to the caller, so other extras in data
				// are not forwarded.
				Intent i = new Intent();
				i.putExtra("cupom", cupom);
				setResult(RESULT_OK, i);
				finish();
	        }
	    }
	}
	
	@Override
	public final void onResume() {
	    // Screen views are logged before super.onResume is called.
	    AnalyticsHelper.registrarTela(this, getString(R.string.mb_ga_cupons_estacionamento), null, null);
	    AnalyticsUtil.registrarTela(this, getString(R.string.mb_fb_sw_cupons_estacionamento));
	    super.onResume();
	}

}
