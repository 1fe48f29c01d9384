/*
 * Stops the running Linkc statement request when its progress dialog is cancelled, by reaching
 * into the activity's extratoTask field.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * Cancel of the Linkc statement progress: stops the statement request.
 */
public class ExtratoLinkcCancelListener implements DialogInterface.OnCancelListener {

    public final ExtratoLinkcActivity activity;

    public ExtratoLinkcCancelListener(ExtratoLinkcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.extratoTask != null) {
            activity.extratoTask.cancelar();
            // Clearing the field lets a later cancel skip the request that was already stopped.
            activity.extratoTask = null;
        }
    }
}
