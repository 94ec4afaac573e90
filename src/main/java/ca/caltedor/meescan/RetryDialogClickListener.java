/*
 * Handles the positive button of the load error dialog. With no URL, it dismisses the dialog and
 * retries start-up, which works because StartupLoadListener has already re-armed canStartLoad.
 * With a URL, it opens that link and closes the opening screen.
 */
package ca.caltedor.meescan;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class RetryDialogClickListener implements DialogInterface.OnClickListener {
    final StartupLoadListener listener;
    final String url;

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (this.url == null) {
            this.listener.activity.refreshStartup();
        } else {
            this.listener.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(this.url)));
            this.listener.activity.finish();
        }
    }

    RetryDialogClickListener(StartupLoadListener startupLoadListener, String url) {
        this.listener = startupLoadListener;
        this.url = url;
    }
}
