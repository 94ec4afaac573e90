/*
 * Dialog button handler that opens the GPS help page through the step's activity, whichever button
 * or dialog fired it.
 */
package ca.caltedor.meescan;

import android.content.DialogInterface;

class GpsHelpClickListener implements DialogInterface.OnClickListener {
    final GpsCheckStep step;

    public void onClick(DialogInterface dialog, int which) {
        this.step.activity.openGpsHelp();
    }

    GpsHelpClickListener(GpsCheckStep gpsCheckStep) {
        this.step = gpsCheckStep;
    }
}
