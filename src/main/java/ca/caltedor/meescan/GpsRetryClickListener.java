/*
 * Dialog button handler that passes the flag captured when the dialog was built to the step's next
 * callback, so start-up continues without scanning again.
 */
package ca.caltedor.meescan;

import android.content.DialogInterface;

class GpsRetryClickListener implements DialogInterface.OnClickListener {
    final GpsCheckStep step;
    final boolean success;

    public void onClick(DialogInterface dialog, int which) {
        this.step.next.onResult(this.success);
    }

    GpsRetryClickListener(GpsCheckStep gpsCheckStep, boolean success) {
        this.step = gpsCheckStep;
        this.success = success;
    }
}
