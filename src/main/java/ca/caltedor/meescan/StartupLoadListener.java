package ca.caltedor.meescan;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class StartupLoadListener implements StringPairCallback
{
    final OpeningActivity activity;
    final AppSession session;

    StartupLoadListener (OpeningActivity activity, AppSession session)
    {
        this.activity = activity;
        this.session = session;
    }

    @Override
    public void onResult (boolean success, String message, String url)
    {
        // The fetch can finish after the screen is destroyed, so nothing is touched then.
        if (activity.destroyed) return;
        activity.loadProgress.setVisibility(View.INVISIBLE);
        if (success) {
            if (activity.hasAppLinkPatron()) {
                session.setPatronCode(activity.patronCode);
                session.setPatronDisplayCode(activity.patronDisplayCode);
                session.setPatronName(null);
                session.setPatronPin(activity.patronPin);
                session.setUseLoginProvider(activity.patronSso);
            }

            // Literal backslash-n sequences in the library name become real line breaks.
            activity.versionText.setText(session.libraryName.replace("\\n", "\n"));

            activity.versionText.setVisibility(View.VISIBLE);
            activity.copyrightText.setVisibility(View.VISIBLE);

            // The feedback button shows unless the hide_feedback setting is non-zero; a missing
            // setting counts as 0.
            int hideFeedback = AppSession.getInstance().getIntSetting("hide_feedback", 0);
            if (hideFeedback == 0) activity.feedbackImageButton.setVisibility(View.VISIBLE);

            if (session.enableLocation) {
                // With location on, any branch is cleared so the location check chooses afresh.
                // The branch spinner shows until LoginResultHandler hides it.
                session.selectBranch(null);
                activity.branchProgress.setVisibility(View.VISIBLE);
            }

            // The session's locationTimeout is converted to milliseconds for checkSession: 10
            // becomes 10000.
            activity.checkSession(session.locationTimeout * 1000, new LoginResultHandler(this));
        } else {
            // Re-armed so that the retry button's refreshStartup is not ignored.
            activity.canStartLoad = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity.context);
            builder.setMessage (message);
            builder.setOnCancelListener (new LoadErrorCancelListener(this));
            builder.setTitle (activity.getString((url == null) ? R.string.app_load_error_title : R.string.go_to_app_store_title));
            builder.setPositiveButton (activity.getString((url == null) ? R.string.RETRY : R.string.go_to_app_store), new RetryDialogClickListener(this, url));
            builder.show();

            // The app-link patron is dropped, so a retry loads without it.
            activity.clearAppLinkPatron();
        }
    }
}
