/*
 * Opens the rules page of the Linkc promotion that the activity holds at the moment of the click.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Intent;
import android.view.View;

/**
 * Click on "regulamento" of a Linkc promotion: opens the rules link in ExibirSiteActivity.
 */
public class RegulamentoClickListener implements View.OnClickListener {

    public final PromocaoEstacionamentoLinkcActivity activity;

    public RegulamentoClickListener(PromocaoEstacionamentoLinkcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The promotion is read when the click happens, not in the constructor, so the listener
        // can be created before the activity sets promocao.
        Intent intent = new Intent(activity, ExibirSiteActivity.class);
        intent.putExtra("url", activity.promocao.getRegulamento());
        intent.putExtra("titulo", activity.promocao.getTitulo());
        activity.startActivity(intent);
    }
}
