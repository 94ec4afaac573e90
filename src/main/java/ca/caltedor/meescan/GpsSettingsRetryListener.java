/*
 * Dialog button handler that reruns the activity's whole start-up checks, giving them the step's
 * next callback so the chain resumes afterwards.
 */
package ca.caltedor.meescan;

import android.content.DialogInterface;

class GpsSettingsRetryListener implements DialogInterface.OnClickListener {
    final GpsCheckStep step;

    public void onClick(DialogInterface dialog, int which) {
        this.step.activity.runStartupChecks(this.step.next);
    }

    GpsSettingsRetryListener(GpsCheckStep gpsCheckStep) {
        this.step = gpsCheckStep;
    }
}
