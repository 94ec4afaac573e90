/*
 * Step reached after the Bluetooth scan permission answer. Whatever that answer, it asks for
 * location permission and gives LoginAfterPermission the stored host activity, timeout and result
 * callback.
 */
package ca.caltedor.meescan;

import android.app.Activity;

class LocationPermissionStep implements FlagCallback {
    final int timeoutMs;
    final OpeningActivity activity;
    final Activity hostActivity;
    final ResultCallback2 callback;

    public void onResult(boolean granted) {
        this.activity.requestLocationPermission(new LoginAfterPermission(this));
    }

    LocationPermissionStep(OpeningActivity activity, Activity hostActivity, int timeoutMs, ResultCallback2 callback) {
        this.activity = activity;
        this.hostActivity = hostActivity;
        this.timeoutMs = timeoutMs;
        this.callback = callback;
    }
}
