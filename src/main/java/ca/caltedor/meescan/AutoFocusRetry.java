/*
 * Keeps autofocus cycling: after each focus pass, successful or not, it posts a RetryRunnable one
 * second later, which refocuses with this callback.
 */
package ca.caltedor.meescan;

import android.hardware.Camera;
import android.os.Handler;

class AutoFocusRetry implements Camera.AutoFocusCallback {
    final ScannerActivity activity;
    final Camera.AutoFocusCallback callback;
    AutoFocusRetry(ScannerActivity activity) { this.activity = activity; this.callback = this; }
    public @Override void onAutoFocus(boolean success, Camera camera) {
        new Handler().postDelayed(new RetryRunnable(this, camera), 1000);
    }
}
