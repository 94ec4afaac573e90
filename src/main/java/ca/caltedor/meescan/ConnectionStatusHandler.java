/*
 * Finishes the account area of the opening screen when the patron hold check returns. It hides the
 * account spinner and shows the status texts and the help and feedback buttons. It then shows
 * either the patron's name at full opacity or a dimmed placeholder, and may move on to the main
 * screen or to a checkout dialog.
 */
package ca.caltedor.meescan;

import android.view.View;

class ConnectionStatusHandler implements ScoredResultCallback
{
    final LoginResultHandler loginHandler;

    ConnectionStatusHandler (LoginResultHandler loginHandler)
    {
        this.loginHandler = loginHandler;
    }

    @Override
    public void onResult (boolean success, String message, double amount)
    {
        // The hold check can report after the screen is destroyed, and its views are left alone in
        // that case.
        if (loginHandler.listener.activity.destroyed) return;

        loginHandler.listener.activity.accountProgress.setVisibility(View.INVISIBLE);

        loginHandler.listener.activity.statusText.setVisibility(View.VISIBLE);
        loginHandler.listener.activity.statusSubText.setVisibility(View.VISIBLE);
        loginHandler.listener.activity.gpsHelpButton.setVisibility(View.VISIBLE);
        loginHandler.listener.activity.feedbackButton.setVisibility(View.VISIBLE);

        if (success) {
            loginHandler.listener.activity.statusText.setText(loginHandler.listener.session.getPatronName());

            loginHandler.listener.activity.statusText.setAlpha(1.0f);
            loginHandler.listener.activity.statusSubText.setAlpha(1.0f);

            // Success moves on to the main screen only when the session already holds at least one
            // item; otherwise the user stays on this screen.
            if (AppSession.getInstance().sessionItems.count() > 0) {
                loginHandler.listener.activity.goToMain();
            }

        } else {
            loginHandler.listener.activity.statusText.setText(loginHandler.listener.activity.getString(R.string.no_user_name_placeholder));

            loginHandler.listener.activity.statusText.setAlpha(0.4f);
            loginHandler.listener.activity.statusSubText.setAlpha(0.4f);

            // A failed check with a positive amount opens a checkout dialog for that amount; zero
            // or a negative amount opens nothing.
            if (amount > 0.0) {
                new EcommerceLauncher().showCheckoutDialog(loginHandler.listener.activity.context, amount);
            }
        }
    }
}
