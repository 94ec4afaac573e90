/*
 * Applies the location check's answer, an onsite flag and a branch code, to the opening screen. It
 * selects a branch and shows either its name or a dimmed placeholder. It then either shows a
 * dimmed no-patron placeholder or starts the session's hold check, whose ConnectionStatusHandler
 * finishes the account area. Under enforced location, an offsite result with no branch stops after
 * the branch area and offers activation and login history instead.
 */
package ca.caltedor.meescan;

import android.view.View;

class LoginResultHandler implements ResultCallback2
{
    final StartupLoadListener listener;

    LoginResultHandler (StartupLoadListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onResult (Boolean isOnsite, String branch)
    {
        listener.activity.branchProgress.setVisibility(View.INVISIBLE);

        // A branch code from the locator, or from the single-branch shortcut in checkSession,
        // always wins. Otherwise, with location enabled and enforced, an offsite result falls back
        // to an "OFFSITE" branch when the session lists one.
        if (branch != null) {
            listener.session.selectBranch(branch);
        } else if (listener.session.enableLocation && listener.session.enforceLocation && !isOnsite && listener.session.hasBranch("OFFSITE")) {
            listener.session.selectBranch("OFFSITE");
        }

        ItemInfo branchInfo = listener.session.findSelectedBranch();
        if (branchInfo != null) {
            listener.activity.branchText.setText(branchInfo.getName());

            listener.activity.branchText.setVisibility(View.VISIBLE);
            listener.activity.branchSubText.setVisibility(View.VISIBLE);
            listener.activity.branchText.setAlpha(1.0f);
            listener.activity.branchSubText.setAlpha(1.0f);
        } else {
            listener.activity.branchText.setVisibility(View.VISIBLE);
            listener.activity.branchSubText.setVisibility(View.VISIBLE);
            listener.activity.branchText.setAlpha(0.4f);
            listener.activity.branchSubText.setAlpha(0.4f);

            // An enforced, offsite result ends here, so the account area stays hidden and the
            // patron check never starts.
            if (listener.session.enforceLocation && !isOnsite) {
                listener.activity.branchText.setText(listener.activity.getString(R.string.no_branch_at_location_placeholder));
                listener.activity.activateButton.setVisibility(View.VISIBLE);
                listener.activity.loginHistoryButton.setVisibility(View.VISIBLE);
                return;
            }

            listener.activity.branchText.setText(listener.activity.getString(R.string.no_branch_placeholder));
        }

        // When branch selection is hidden, the overlay is removed from layout entirely.
        if (listener.session.isBranchSelectionHidden()) {
            listener.activity.overlayLayout.setVisibility(View.GONE);
        }

        if (!listener.session.isPatronReady()) {
            listener.activity.statusText.setText(listener.activity.getString(R.string.no_user_name_placeholder));

            listener.activity.statusText.setVisibility(View.VISIBLE);
            listener.activity.statusSubText.setVisibility(View.VISIBLE);
            listener.activity.statusText.setAlpha(0.4f);
            listener.activity.statusSubText.setAlpha(0.4f);
            listener.activity.gpsHelpButton.setVisibility(View.VISIBLE);
            listener.activity.feedbackButton.setVisibility(View.VISIBLE);

        } else {
            // The account spinner shows only while the patron is not yet loaded;
            // ConnectionStatusHandler hides it again.
            if (!listener.session.patronLoaded) {
                listener.activity.accountProgress.setVisibility(View.VISIBLE);
            }

            listener.session.confirmPatronHolds(listener.activity.context, new ConnectionStatusHandler(this));
        }
    }
}
