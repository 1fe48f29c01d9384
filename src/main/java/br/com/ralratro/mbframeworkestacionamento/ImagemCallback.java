package br.com.ralratro.mbframeworkestacionamento;

import android.view.View;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;

/**
 * Picasso callback of the WPS promotion image: hides the progress, and hides the image area when
 * the image could not be loaded.
 */
public class ImagemCallback implements Callback {

    public final PromocaoEstacionamentoWPSActivity activity;
    public final ProgressBar progressBar;

    public ImagemCallback(PromocaoEstacionamentoWPSActivity activity, ProgressBar progressBar) {
        this.activity = activity;
        this.progressBar = progressBar;
    }

    @Override
    public void onSuccess() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onError(Exception e) {
        progressBar.setVisibility(View.GONE);
        activity.findViewById(R.id.promocao_estacionamento_wrapper_img).setVisibility(View.GONE);
    }
}
