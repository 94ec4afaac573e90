package ca.caltedor.meescan;

import android.content.DialogInterface;

class GpsRetryClickListener implements DialogInterface.OnClickListener {
    final GpsCheckStep step;
    final boolean granted;

    public void onClick(DialogInterface dialog, int which) {
        this.step.next.onResult(this.granted);
    }

    GpsRetryClickListener(GpsCheckStep gpsCheckStep, boolean granted) {
        this.step = gpsCheckStep;
        this.granted = granted;
    }
}
