/*
 * Start-up step that runs after the location scan. When the session has a library code, it passes
 * its flag straight to the next step. Otherwise it shows a dialog whose buttons continue with the
 * same flag, run the start-up checks again, or open GPS help.
 */
package ca.caltedor.meescan;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

class GpsCheckStep implements FlagCallback {
    final OpeningActivity activity;
    final FlagCallback next;
    final Context context;

    public void onResult(boolean success) {
        if (AppSession.getInstance().hasLibraryCode()) {
            this.next.onResult(success);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        // The dialog is not cancelable, so only one of its three buttons closes it.
        builder.setCancelable(false);
        builder.setTitle(this.activity.getString(R.string.gps_dialog_title));
        builder.setMessage(this.activity.getString(R.string.gps_dialog_text));
        builder.setPositiveButton(R.string.again, new GpsRetryClickListener(this, success));
        builder.setNegativeButton(R.string.settings, new GpsSettingsRetryListener(this));
        builder.setNeutralButton(R.string.get_help, new GpsHelpClickListener(this));
        builder.show();
    }

    GpsCheckStep(OpeningActivity activity, FlagCallback next, Context context) {
        this.activity = activity;
        this.next = next;
        this.context = context;
    }
}
