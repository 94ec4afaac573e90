/*
 * Fills a patron summary screen from the AppSession singleton and keeps it current. onCreateView
 * binds every view and installs the tap handlers, so it must run before updateViews, which reads
 * session fields and two preferences and sets each row's text and visibility. updateViews runs
 * when polling resumes and after a successful pull-to-refresh, whose fetch completes
 * asynchronously. The destroyed flag, set in onDestroy, stops that late callback from touching
 * views or opening a dialog. The two cooldown flags let the title and patron name each show a code
 * briefly without stacking restore timers.
 */
package ca.caltedor.meescan;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Shows the signed-in patron's session summary and refreshes it on pull-down or when the page
 * is shown. Each optional row is hidden with GONE rather than left empty, so an absent
 * value takes no space.
 */
public class ItemDetailFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, app.resources.PollListener {
    /**
     * Read once, when the fragment is constructed, from the application-wide default preferences.
     */
    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(MeescanApplication.getInstance());
    /**
     * Each flag is true while its label shows a code and a restore is pending; taps during that
     * time are ignored.
     */
    private boolean
            libraryCodeCooldown = false,
            patronCodeCooldown = false;

    private SwipeRefreshLayout refreshLayout;
    private ScrollView scrollView;

    private TextView titleText, urlText;
    private TextView subtitleText, detailsText;

    private TextView patronNameText, statusText;
    private View emailRow;
    private TextView emailText;

    private ImageView statusIcon, renewIcon;
    private TextView statusLabel, renewText;

    private View renewRow, checkedOutRow;
    private TextView checkedOutText;

    private View holdsRow;
    private TextView holdsText;

    private View overdueRow;
    private TextView overdueText;

    private View recallsRow;
    private TextView recallsText;

    private View feesRow;
    private TextView feesText;
    private ImageView arrowIcon;
    private LinearLayout arrowRow;

    private View patronCodeRow;
    private TextView patronCodeCaption;
    private ImageView patronCodeImage;

    /**
     * Checked in the refresh callback, which can arrive after the fragment is gone.
     */
    private boolean destroyed = false;
    private TextView linkCaption;

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    /** refreshes the displayed session details */
    private void updateViews() {
        AppSession session = AppSession.getInstance();

        // The stored name may hold a literal backslash-n pair; it is turned into a real line
        // break.
        titleText.setText(session.libraryName.replace("\\n", "\n"));
        // With no selected branch, both branch lines are cleared rather than left showing an
        // earlier branch.
        ItemInfo info = session.findSelectedBranch();
        if (info != null) {
            subtitleText.setText(info.getName());
            detailsText.setText(info.describe());
        } else {
            subtitleText.setText("");
            detailsText.setText("");
        }

        // Tapping the patron name swaps in the patron code for a while.
        patronNameText.setText(session.getPatronName());
        // A null session message is formatted as an empty string, so the template never shows the
        // word null.
        String message = String.format(getResources().getString(R.string.status_message),
                (session.message != null ? session.message : ""));
        statusText.setText(message);

        statusIcon.setImageResource(session.canCheckout ? R.drawable.ic_green_circle : R.drawable.ic_red_circle);
        statusLabel.setText(session.canCheckout ? R.string.can_check_out : R.string.can_not_check_out);

        // The renew row appears only when the session reports a check-in status at all; canCheckin
        // then picks the icon and text.
        if (session.canCheckinPresent) {
            renewIcon.setImageResource(session.canCheckin ? R.drawable.ic_green_circle : R.drawable.ic_red_circle);
            renewText.setText(session.canCheckin ? R.string.can_renew : R.string.can_not_renew);
            renewRow.setVisibility(View.VISIBLE);
        } else {
            renewRow.setVisibility(View.GONE);
        }

        // With receipts on (the default), a saved address wins over the session's email. For
        // example, an empty saved address falls back to patronEmail, and receipts off leaves null,
        // which hides the row.
        String show_email = null;
        if (preferences.getBoolean("emailReceipts", true)) {
            String show_email_address = preferences.getString("emailAddress", "");
            show_email = TextUtils.isEmpty(show_email_address) ? session.patronEmail : show_email_address;
        }
        if (TextUtils.isEmpty(show_email)) {
            emailRow.setVisibility(View.GONE);
        } else {
            emailText.setText(show_email);
            emailRow.setVisibility(View.VISIBLE);
        }

        // Zero is shown; only a negative count hides the row.
        if (session.chargedItemsCount >= 0) {
            checkedOutText.setText(String.valueOf(session.chargedItemsCount));
            checkedOutRow.setVisibility(View.VISIBLE);
        } else {
            checkedOutRow.setVisibility(View.GONE);
        }

        // For example, 2 holds with 1 unavailable shows "2" followed by the formatted
        // unavailable-holds suffix; with both counts at zero the row is hidden.
        if (session.holdItemsCount > 0 || session.unavailableHoldsCount > 0) {
            String holdsMessage = String.valueOf(session.holdItemsCount);

            if (session.unavailableHoldsCount > 0)
                holdsMessage += String.format(getResources().getString(R.string.status_message_holds_not_available),
                        session.unavailableHoldsCount);

            holdsText.setText(holdsMessage);
            holdsRow.setVisibility(View.VISIBLE);
        } else {
            holdsRow.setVisibility(View.GONE);
        }

        // Zero or less hides the row, unlike the checked-out count.
        if (session.overdueItemsCount > 0) {
            overdueText.setText(String.valueOf(session.overdueItemsCount));
            overdueRow.setVisibility(View.VISIBLE);
        } else {
            overdueRow.setVisibility(View.GONE);
        }

        if (session.recallItemsCount > 0) {
            recallsText.setText(String.valueOf(session.recallItemsCount));
            recallsRow.setVisibility(View.VISIBLE);
        } else {
            recallsRow.setVisibility(View.GONE);
        }

        // An empty or null fee string hides the whole row, including the arrow.
        if (TextUtils.isEmpty(session.feeAmount)) {
            feesRow.setVisibility(View.GONE);
        } else {
            feesRow.setVisibility(View.VISIBLE);
            // The arrow and call to action appear only when online payment is available and a
            // nonzero amount is owed; otherwise the plain amount is shown.
            if (EcommerceLauncher.isEcommerceAvailable() && AppSession.getInstance().amountOwing!=0D) {
                feesText.setText(session.feeAmount + " >");
                arrowIcon.setVisibility(View.VISIBLE);
                arrowRow.setVisibility(View.VISIBLE);
            } else {
                feesText.setText(session.feeAmount);
                arrowIcon.setVisibility(View.GONE);
                arrowRow.setVisibility(View.GONE);
            }
        }

        // The barcode row appears only when the session has a symbology for the patron code. The
        // caption shows the code text while the image loads through the callback.
        if (AppSession.getInstance().hasPatronCodeSymbology()) {
            patronCodeRow.setVisibility(View.VISIBLE);
            patronCodeCaption.setText(AppSession.getInstance().getPatronCodeOrEmpty());
            AppSession.getInstance().fetchPatronBarcode(new BitmapCallback() {
                @Override
                public void onBitmapReady(Bitmap bm) {
                    if (bm != null) {
                        // The bitmap is scaled to the image view's current size without filtering,
                        // which keeps the bar edges sharp.
                        bm = Bitmap.createScaledBitmap(bm, patronCodeImage.getWidth(), patronCodeImage.getHeight(), false);
                        patronCodeImage.setImageBitmap(bm);
                    }
                }
            });
        } else {
            patronCodeRow.setVisibility(View.GONE);
        }

        ((MainActivity) getActivity()).updateOwingBadge();
    }

    /**
     * Only redraws from the session's cached values; fetching new data happens in onRefresh.
     */
    @Override
    public void resumePolling() {
        updateViews();
    }

    /**
     * There is nothing to stop, since no timer or request is started on resume.
     */
    @Override
    public void pausePolling() {
    }

    /**
     * Dims the content to half opacity over 100 ms. fillAfter keeps it dimmed until the callback
     * brightens it back.
     */
    @Override
    public void onRefresh() {
        Animation dimAnim = new AlphaAnimation(1, 0.5f);
        dimAnim.setFillBefore(true);
        dimAnim.setFillAfter(true);
        dimAnim.setDuration(100);
        scrollView.startAnimation(dimAnim);

        AppSession.getInstance().fetchPatronInfo(new ScoredResultCallback() {
            @Override
            public void onResult(boolean success, String message, double amount) {
                // After onDestroy the views and activity may be gone, so the result is dropped.
                if (destroyed)
                    return;

                Animation brightAnim = new AlphaAnimation(0.5f, 1);
                brightAnim.setFillBefore(true);
                brightAnim.setFillAfter(true);
                brightAnim.setDuration(100);
                scrollView.startAnimation(brightAnim);

                // The spinner is stopped whatever the outcome, so a failed fetch does not leave it
                // running.
                refreshLayout.setRefreshing(false);

                // Only a successful fetch redraws; on failure the old values stay and the server's
                // message is shown in a dialog with a single OK button.
                if (success) {
                    updateViews();
                } else {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                    alertBuilder.setTitle(getString(R.string.error_title));
                    alertBuilder.setMessage(message);
                    alertBuilder.setPositiveButton(R.string.error_ok, null);
                    AlertDialog alertDialog = alertBuilder.create();
                    alertDialog.show();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.item_detail_fragment, container, false);
        if (view != null) {
            refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
            scrollView = (ScrollView) view.findViewById(R.id.scroll_view);

            titleText = (TextView) view.findViewById(R.id.title);
            urlText = (TextView) view.findViewById(R.id.url);

            subtitleText = (TextView) view.findViewById(R.id.subtitle);
            detailsText = (TextView) view.findViewById(R.id.details);

            patronNameText = (TextView) view.findViewById(R.id.due_date);
            statusText = (TextView) view.findViewById(R.id.status);

            // Each optional row's container is kept apart from its value view so updateViews can
            // hide the whole row with GONE.
            emailRow = view.findViewById(R.id.email_values);
            emailText = (TextView) view.findViewById(R.id.email);

            statusIcon = (ImageView) view.findViewById(R.id.status_icon);
            statusLabel = (TextView) view.findViewById(R.id.status_label);
            renewIcon = (ImageView) view.findViewById(R.id.renew_icon);
            renewText = (TextView) view.findViewById(R.id.renew_label);
            renewRow = view.findViewById(R.id.checked_status_values);

            checkedOutRow = view.findViewById(R.id.renewal_values);
            checkedOutText = (TextView) view.findViewById(R.id.renewals);

            holdsRow = view.findViewById(R.id.holds_values);
            holdsText = (TextView) view.findViewById(R.id.holds);

            overdueRow = view.findViewById(R.id.reserves_values);
            overdueText = (TextView) view.findViewById(R.id.reserves);

            recallsRow = view.findViewById(R.id.recalls_values);
            recallsText = (TextView) view.findViewById(R.id.recalls);

            feesRow = view.findViewById(R.id.location_values);
            feesText = (TextView) view.findViewById(R.id.location);

            patronCodeRow = view.findViewById(R.id.code_values);
            patronCodeCaption = (TextView) view.findViewById(R.id.code_caption);
            patronCodeImage = (ImageView) view.findViewById(R.id.code_image_view);

            arrowIcon = (ImageView) view.findViewById(R.id.location_icon);
            arrowRow = (LinearLayout) view.findViewById(R.id.checkout_call_to_action);
            linkCaption = (TextView) view.findViewById(R.id.link_caption);

            // The caption's text from the layout is rewrapped in a span so it shows underlined,
            // like a link.
            SpannableString linkText = new SpannableString(linkCaption.getText());
            linkText.setSpan(new UnderlineSpan(), 0, linkText.length(), 0);
            linkCaption.setText(linkText);

            // The web URL is read once, when the view is created. A null or empty URL hides the
            // link and removes any click handler.
            final String webUrl = AppSession.getInstance().getLibraryWebUrl();
            if (webUrl == null || webUrl.isEmpty()) {
                urlText.setText(null);
                urlText.setVisibility(View.GONE);
                urlText.setOnClickListener(null);
            } else {
                SpannableString ss = new SpannableString(webUrl);
                ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
                urlText.setText(ss);
                urlText.setVisibility(View.VISIBLE);
                urlText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the URL with ACTION_VIEW, so the system picks an app such as a
                        // browser to handle it.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                        startActivity(intent);
                    }
                });
            }

            // Shows the library code for 2 seconds and then restores the library name, with the
            // same newline conversion that updateViews applies.
            titleText.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // A second tap within the 2 seconds does nothing, so only one restore is ever
                    // pending.
                    if (!libraryCodeCooldown ) {
                        libraryCodeCooldown = true;
                        titleText.setText(String.format(
                                getResources().getString(R.string.barcode_of), AppSession.getInstance().getLibraryCodeOrEmpty()));
                        // The Handler is created on the main thread during the click, so the
                        // delayed restore also runs on the main thread and may set the text.
                        new Handler().postDelayed(new Runnable() {
                            @Override public void run() {
                                libraryCodeCooldown = false;
                                titleText.setText(AppSession.getInstance().libraryName.replace("\\n", "\n"));
                            }
                        }, 2000);
                    }
                }
            });

            patronNameText.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Same pattern as the title, but the patron code stays up for 4 seconds before
                    // the name returns.
                    if (!patronCodeCooldown) {
                        patronCodeCooldown = true;
                        patronNameText.setText(String.format(
                                getResources().getString(R.string.patron_barcode_of), AppSession.getInstance().getPatronCodeOrEmpty()));
                        new Handler().postDelayed(new Runnable() {
                            @Override public void run() {
                                patronCodeCooldown = false;
                                // Restores from the session rather than a saved copy, so a name
                                // changed by a refresh in the meantime is shown.
                                patronNameText.setText(AppSession.getInstance().getPatronName());
                            }
                        }, 4000);
                    }
                }
            });

            // The click opens the checkout dialog for the session's current amountOwing. It is
            // installed whether or not updateViews shows the arrow.
            feesRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EcommerceLauncher launcher = new EcommerceLauncher();
                    launcher.showCheckoutDialog(getActivity(), AppSession.getInstance().amountOwing);
                }
            });

            // Pull-down calls onRefresh on this fragment.
            refreshLayout.setOnRefreshListener(this);
        }
        return view;
    }
}
