/*
 * Runs one delayed autofocus retry: only while the activity's cameraOpen flag is set does it
 * refocus with the same callback, and an exception silently ends the loop.
 */
package ca.caltedor.meescan;

import android.hardware.Camera;

class RetryRunnable implements Runnable {
    final AutoFocusRetry autoFocusRetry;
    final Camera camera;
    RetryRunnable(AutoFocusRetry autoFocusRetry, Camera camera) { this.autoFocusRetry = autoFocusRetry; this.camera = camera; }
    public @Override void run() {
        if (autoFocusRetry.activity.cameraOpen) {
            try {
                camera.autoFocus(autoFocusRetry.callback);
            } catch (Exception e) {
            }
        }
    }
}
