/*
 * Stops the running WPS statement request when its progress dialog is cancelled, through the
 * activity's extratoTask field.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.DialogInterface;

/**
 * Cancel of the WPS statement progress: stops the statement request.
 */
public class ExtratoWPSCancelListener implements DialogInterface.OnCancelListener {

    public final ExtratoWPSActivity activity;

    public ExtratoWPSCancelListener(ExtratoWPSActivity activity) {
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
