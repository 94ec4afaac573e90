package ca.caltedor.meescan;

import android.content.DialogInterface;

/**
 * Cancelling the start-up error dialog, without retrying or going to the app store, closes the
 * opening screen.
 */
class LoadErrorCancelListener implements DialogInterface.OnCancelListener {
    final StartupLoadListener listener;

    public void onCancel(DialogInterface dialog) {
        // The dialog is dismissed before its activity finishes, so it is not left showing over a
        // closing window.
        dialog.dismiss();
        // The opening screen closes and the start-up is abandoned.
        this.listener.activity.finish();
    }

    LoadErrorCancelListener(StartupLoadListener startupLoadListener) {
        this.listener = startupLoadListener;
    }
}
