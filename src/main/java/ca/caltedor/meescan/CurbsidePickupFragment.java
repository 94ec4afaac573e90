/*
 * Drives a curbside pickup tab through three panels: a waiting panel, a form that submits a new
 * pickup request, and a result panel that shows the request's progress on a six-step timeline.
 * Submitting the form, or finding an active pickup, moves to the result panel and starts polling,
 * where each poll is one delayed post to refreshHandler that fetchStatus re-arms while the pickup
 * stays active. Each fetched status code goes to updateStatus, which sets label colours, timeline
 * progress and which action buttons show. The cancel, checkout and items-here actions all go
 * through changeState, which closes the pickup on the session, stops polling and reports back
 * through a ResultCallback. onCreateView must run first, since it binds every view and creates the
 * handler that polling relies on.
 */
package ca.caltedor.meescan;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Hashtable;

/**
 * Implements the poll listener so outside code can stop and restart status polling through
 * pausePolling and resumePolling.
 */
public class CurbsidePickupFragment extends Fragment implements app.resources.PollListener
{
    private View waitingView;
    private View formView;
    private View resultView;
    private TextView introText;
    private ProgressBar loadingBar;
    private Button startButton;
    private EditText emailInput;
    private EditText phoneInput;
    private TextView locationTitle;
    private EditText locationInput;
    private Button submitButton;
    private ProgressBar submitProgress;
    private TextView stepOneLabel;
    private TextView stepTwoLabel;
    private TextView stepThreeLabel;
    private TextView stepFourLabel;
    private TextView stepFiveLabel;
    private TextView stepSixLabel;
    private TextView statusTitle;
    private TextView statusDetail;
    private TimelineView timeline;
    /**
     * Package-visible because CheckoutClickListener and CheckoutResultCallback hide and restore
     * these two buttons around a checkout.
     */
    Button checkoutButton;
    Button cancelButton;
    private Button itemsHereButton;
    private ProgressBar actionProgress;
    private TextView locationSharedLabel;

    /**
     * Set in onDestroy; fetchStatus checks it so that a reply arriving after destruction touches
     * no views.
     */
    private boolean destroyed = false;
    /**
     * Last code and message passed to updateStatus, recorded even for -1 and for codes the switch
     * does not handle.
     */
    private int stateCode;
    private String stateMessage;

    /**
     * Created in onCreateView with the no-argument constructor, so it posts to the thread that
     * built the view; startPolling posts nothing while it is null.
     */
    private Handler refreshHandler;
    /**
     * Identity token for the live poll: each new task replaces it, stopPolling nulls it, and a
     * queued task that no longer matches returns without fetching. fetchStatus also reads it to
     * tell a failed poll of an active pickup apart from a failed first load.
     */
    private Runnable pollTask = null;

    /**
     * Asks for confirmation before cancelling; the negative button has no listener, so declining
     * only dismisses the dialog.
     */
    private void showCancelDialog()
    {
        AlertDialog.Builder cancelDialog = new AlertDialog.Builder(getActivity());
        cancelDialog.setTitle(getString(R.string.are_you_sure));
        cancelDialog.setMessage(R.string.please_confirm_cancel);
        cancelDialog.setNegativeButton(R.string.button_cancel, null);
        cancelDialog.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Both buttons are hidden while the cancel request runs, so neither can be pressed
                // again until changeState reports back.
                cancelButton.setVisibility(View.INVISIBLE);
                checkoutButton.setVisibility(View.INVISIBLE);

                //  Update the pickup to cancelled.
                changeState(true, true, new ResultCallback()
                {
                    @Override
                    public void onResult(boolean success)
                    {
                        // Runs on success and on failure; on failure changeState fires it only
                        // from the error dialog's OK button, so until then the buttons stay
                        // hidden.
                        cancelButton.setVisibility(View.VISIBLE);
                        checkoutButton.setVisibility(shouldHideItemsHere() ? View.INVISIBLE : View.VISIBLE);
                    }
                });
            }
        });
        AlertDialog alert = cancelDialog.create();
        alert.show();
    }

    /**
     * Reads the session setting with 0 as the default argument; any nonzero value keeps the
     * checkout button hidden wherever updateStatus or a callback would otherwise show it.
     */
    final boolean shouldHideItemsHere()
    {
        return AppSession.getInstance().getIntSetting("curbside_pickup_hide_my_items_are_here", 0) != 0;
    }

    /**
     * Closes the pickup without cancelling it, and slides from the result panel back to the
     * waiting panel.
     */
    private void markItemsHere()
    {
        // Hidden during the request and shown again once changeState calls back, whatever the
        // outcome.
        itemsHereButton.setVisibility(View.INVISIBLE);
        changeState(false, true, new ResultCallback()
        {
            @Override
            public void onResult(boolean success)
            {
                // After a success updateStatus(-1) has already hidden this button; making it
                // visible again only affects the result panel, which the slide has just hidden.
                itemsHereButton.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showStartScreen()
    {
        // Resets the result panel to the not-started state before moving on, so no old progress
        // remains if that panel is shown again.
        updateStatus(-1, null);
        // Forward slide: the waiting panel leaves to the left while the form enters from the
        // right.
        slideViews(waitingView, formView, false, null);
    }

    /**
     * The flag read here travels into CheckoutClickListener, where it decides whether the close is
     * animated and whether the thank-you dialog follows.
     */
    private void showCheckoutDialog()
    {
        // Any nonzero value of the setting counts as true; 0 is passed as the default.
        boolean askToCheckout = AppSession.getInstance().getIntSetting("curbside_pickup_ask_patrons_to_checkout", 0) != 0;

        AlertDialog.Builder checkoutDialog = new AlertDialog.Builder(getActivity());
        checkoutDialog.setTitle(getString(R.string.curbside_checkout));
        checkoutDialog.setMessage(R.string.are_you_sure_you_want_to_mark_this_transaction_as_complete);
        checkoutDialog.setNegativeButton(R.string.button_no, null);
        checkoutDialog.setPositiveButton(R.string.button_yes, new CheckoutClickListener(this, askToCheckout));
        AlertDialog alert = checkoutDialog.create();
        alert.show();
    }

    /**
     * Sends the form in three stages: hides the keyboard, gathers optional extra data through
     * checkExtraData, then asks AppSession for a new pickup. Only a successful request moves the
     * form to the result panel and starts polling.
     */
    private void submitPickupForm()
    {
        //  Hide any keyboard.
        Activity activity = getActivity();
        // Only a focused view supplies a window token for hiding the keyboard; with no focus this
        // step is skipped.
        View view = activity.getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Read once and captured as finals, so edits made while the request runs do not change
        // what is sent.
        final String emailText = emailInput.getText().toString();
        final String phoneText = phoneInput.getText().toString();
        final String locationText = locationInput.getText().toString();

        // Stored before the request, whatever its outcome, so onCreateView can prefill these
        // fields next time.
        AppSession.getInstance().setCurbsideEmail(emailText);
        AppSession.getInstance().setCurbsidePhone(phoneText);

        checkExtraData(new HashtableCallback()
        {
            @Override
            public void onResult(boolean success, Hashtable data)
            {
                // A failed extra-data step stops the submission silently and leaves the form as it
                // is.
                if (!success)
                    return;

                // The spinner replaces the submit button while the request runs, so a second
                // submit cannot be tapped.
                submitProgress.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.INVISIBLE);

                // Fully qualified because inside this class the simple name ResultCallback means
                // the nested one-argument interface, which shadows the package-level type with
                // onResult(boolean, String).
                AppSession.getInstance().newPickupRequest(emailText, phoneText, locationText, data, new ca.caltedor.meescan.ResultCallback()
                {
                    @Override
                    public void onResult(boolean success, String message)
                    {
                        submitProgress.setVisibility(View.INVISIBLE);
                        ((MainActivity)getActivity()).updateStatusBadge();
                        if (success)
                        {
                            // Status 0 greens the first two step labels and sets the timeline to
                            // 0.25 before the result panel slides in.
                            updateStatus(0, null);
                            slideViews(formView, resultView, false, new DoneCallback()
                            {
                                @Override
                                public void onDone()
                                {
                                    // The submit button is restored on the form, which is now
                                    // hidden, and polling starts only after the slide has ended.
                                    submitButton.setVisibility(View.VISIBLE);
                                    startPolling();
                                }
                            });
                        }
                        else
                        {
                            // On failure the form stays on screen and the session's message is
                            // shown as given.
                            submitButton.setVisibility(View.VISIBLE);
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                            alertDialog.setTitle(getString(R.string.oops));
                            alertDialog.setMessage(message);
                            alertDialog.setPositiveButton(R.string.button_ok, null);
                            AlertDialog alert = alertDialog.create();
                            alert.show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Reports back through the callback before returning, in every path shown with success and
     * null data. With the setting at 0 it stops at once.
     */
    private void checkExtraData(HashtableCallback callback)
    {
        AppSession appSession = AppSession.getInstance();
        boolean allowExtraData = appSession.getIntSetting("allow_extra_data_in_curbside_pickup", 0) != 0;
        if (!allowExtraData)
        {
            //  Not using any extra data. We are done here.
            callback.onResult(true, null);
            return;
        }

        String libraryCodeString = appSession.getLibraryCodeOrEmpty();
        if (libraryCodeString != null)
        {
            // The class name is the fixed prefix followed by the library code; if that class
            // cannot be found or built, the exception is swallowed and flow continues to the
            // callback below.
            String className = "ca.caltedor.meescan.CurbsidePopup" + libraryCodeString;
            try
            {
                Class cls = Class.forName(className);
                Object curbsidePopup = cls.getConstructor().newInstance();
                Activity activity = getActivity();
            }
            catch (Exception e)
            {
            }
        }
        callback.onResult(true, null);
    }

    /**
     * One-argument outcome callback used by changeState; it receives false only after the user
     * presses OK on the error dialog.
     */
    interface ResultCallback
    {
        void onResult(boolean success);
    }

    /**
     * Slides two full-width panels at once over 200 ms: forward moves first out to the left and
     * second in from the right, and reverse mirrors both. Both views are made visible up front so
     * the outgoing one stays in view while it moves, and done runs when the slide ends or is
     * cancelled.
     */
    private void slideViews(final View first, final View second, boolean reverse, final DoneCallback done)
    {
        AnimatorSet set = new AnimatorSet();

        first.setVisibility(View.VISIBLE);
        second.setVisibility(View.VISIBLE);

        // Distances come from the first view's current width. For a width of 1080 px, forward
        // animates first from 0 to -1080 and second from 1080 to 0, while reverse animates first
        // to 1080 and second from -1080; with a width of 0 neither view moves.
        float width = first.getWidth();
        float firstToX = -width;
        float secondFromX = width;
        if (reverse)
        {
            firstToX = width;
            secondFromX = -width;
        }

        // The property name x makes the animator call setX on each view, which positions the view
        // inside its parent.
        ObjectAnimator homeToNext = ObjectAnimator.ofFloat(first, "x", 0, firstToX);
        ObjectAnimator nextToHome = ObjectAnimator.ofFloat(second, "x", secondFromX, 0);
        set.playTogether(homeToNext, nextToHome);
        set.setDuration(200);
        set.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // After the move the outgoing view is hidden and both are put back at x 0, so the
                // next slide starts from the resting layout.
                first.setVisibility(View.INVISIBLE);
                second.setVisibility(View.VISIBLE);
                first.setX(0);
                second.setX(0);
                if (done != null)
                    done.onDone();
            }

            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationCancel(Animator animation)
            {
                // A cancelled slide restores the starting state instead: first visible, second
                // hidden, both at x 0, and done still runs.
                first.setVisibility(View.VISIBLE);
                second.setVisibility(View.INVISIBLE);
                first.setX(0);
                second.setX(0);
                first.setX(0);
                second.setX(0);
                if (done != null)
                    done.onDone();
            }
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        set.start();
    }

    interface DoneCallback
    {
        void onDone();
    }

    /**
     * Repaints the result panel for a status code in two steps: first everything is reset to gray,
     * with the no-recent-orders text and all three action buttons hidden, then the switch turns on
     * what the code calls for. Codes 0 to 3 green a growing set of step labels, 4 shows the
     * message in red as an error, and -1 or any other value keeps the reset state.
     */
    private void updateStatus(int status, String message)
    {
        int grayColor = getResources().getColor(R.color.PlaceholderColor);
        int greenColor = getResources().getColor(R.color.HighlightColor);
        int redColor = getResources().getColor(R.color.ErrorColor);

        // Stored before any early return, so -1 and unknown codes are recorded too.
        stateCode = status;
        stateMessage = message;

        stepOneLabel.setTextColor(grayColor);
        stepTwoLabel.setTextColor(grayColor);
        stepThreeLabel.setTextColor(grayColor);
        stepFourLabel.setTextColor(grayColor);
        stepFiveLabel.setTextColor(grayColor);
        stepSixLabel.setTextColor(grayColor);
        statusTitle.setTextColor(grayColor);
        statusDetail.setTextColor(grayColor);
        statusTitle.setText(getResources().getString(R.string.no_recent_orders));
        statusDetail.setText(getResources().getString(R.string.hope_you_can_visit_us_again_soon));
        cancelButton.setVisibility(View.INVISIBLE);
        itemsHereButton.setVisibility(View.INVISIBLE);
        checkoutButton.setVisibility(View.INVISIBLE);

        // Cleared on every call, so the error ending stays on only after case 4.
        timeline.setErrorEnding(false);

        switch(status)
        {
            // Unknown codes return with the reset state but leave the timeline at whatever
            // progress it had.
            default:
                return;

            case 3:
                // Code 3 fills the timeline, greens every label plus the title and detail, and
                // offers only the items-here button while cancel and checkout stay hidden.
                timeline.setProgress(3);
                stepOneLabel.setTextColor(greenColor);
                stepTwoLabel.setTextColor(greenColor);
                stepThreeLabel.setTextColor(greenColor);
                stepFourLabel.setTextColor(greenColor);
                stepFiveLabel.setTextColor(greenColor);
                stepSixLabel.setTextColor(greenColor);
                statusTitle.setTextColor(greenColor);
                statusDetail.setTextColor(greenColor);
                itemsHereButton.setVisibility(View.VISIBLE);
                break;

            case 2:
                // Fractional progress puts the marker a quarter of the way past the code's whole
                // number: code 2 gives 2.25, code 1 gives 1.25, code 0 gives 0.25.
                timeline.setProgress(2.25f);
                stepOneLabel.setTextColor(greenColor);
                stepTwoLabel.setTextColor(greenColor);
                stepThreeLabel.setTextColor(greenColor);
                stepFourLabel.setTextColor(greenColor);
                stepFiveLabel.setTextColor(greenColor);
                stepSixLabel.setTextColor(greenColor);
                // Codes 0 to 2 offer cancel, and offer checkout unless the hide setting is
                // nonzero.
                cancelButton.setVisibility(View.VISIBLE);
                checkoutButton.setVisibility(shouldHideItemsHere() ? View.INVISIBLE : View.VISIBLE);
                break;

            case 1:
                timeline.setProgress(1.25f);
                // Code 1 greens the first four labels; code 0 below greens only the first two.
                stepOneLabel.setTextColor(greenColor);
                stepTwoLabel.setTextColor(greenColor);
                stepThreeLabel.setTextColor(greenColor);
                stepFourLabel.setTextColor(greenColor);
                cancelButton.setVisibility(View.VISIBLE);
                checkoutButton.setVisibility(shouldHideItemsHere() ? View.INVISIBLE : View.VISIBLE);
                break;

            case 0:
                timeline.setProgress(0.25f);
                stepOneLabel.setTextColor(greenColor);
                stepTwoLabel.setTextColor(greenColor);
                cancelButton.setVisibility(View.VISIBLE);
                checkoutButton.setVisibility(shouldHideItemsHere() ? View.INVISIBLE : View.VISIBLE);
                break;

            //  Not started.
            case -1:
                // Returns before any colour or button changes, leaving the full reset with the
                // timeline at 0.
                timeline.setProgress(0);
                return;

            case 4:
                // Code 4 draws a full timeline with an error ending, puts the given message in red
                // on the detail line, and shows items-here as code 3 does.
                timeline.setProgress(3);
                timeline.setErrorEnding(true);
                statusTitle.setTextColor(redColor);
                statusDetail.setTextColor(redColor);
                statusTitle.setText(R.string.error);
                statusDetail.setText(message);
                itemsHereButton.setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * Closes the active pickup through AppSession, as a cancel when isCancel is true, and reports
     * the outcome to resultCallback. On success, polling stops and the status resets to -1 before
     * the callback runs, either after a reverse slide from the result panel to the waiting panel
     * when shouldAnimate is true or at once otherwise. On failure an error dialog is shown, and
     * resultCallback receives false only when its OK button is pressed.
     */
    final void changeState(boolean isCancel, final boolean shouldAnimate, final ResultCallback resultCallback)
    {
        // Shown for the life of the request and hidden first thing in the reply.
        actionProgress.setVisibility(View.VISIBLE);
        AppSession.getInstance().closeActivePickupRequest(isCancel, new ca.caltedor.meescan.ResultCallback()
        {
            @Override
            public void onResult(boolean success, String message)
            {
                actionProgress.setVisibility(View.INVISIBLE);
                ((MainActivity)getActivity()).updateStatusBadge();
                if (success)
                {
                    // Stopping first nulls pollTask, so a poll task still queued returns without
                    // fetching over the reset status.
                    stopPolling();
                    updateStatus(-1, null);

                    if (shouldAnimate)
                    {
                        slideViews(resultView, waitingView, true, new DoneCallback()
                        {
                            @Override
                            public void onDone()
                            {
                                resultCallback.onResult(true);
                            }
                        });
                    }
                    else
                    {
                        resultCallback.onResult(true);
                    }
                }
                else
                {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle(getString(R.string.oops));
                    alertDialog.setMessage(message);
                    alertDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            resultCallback.onResult(false);
                        }
                    });
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                }
            }
        });
    }

    /**
     * Arms one delayed poll: the pending task is removed, a new task becomes pollTask, and it is
     * posted refreshInterval seconds later. Polling repeats only because fetchStatus calls this
     * again after each reply for an active pickup, and removing the previous post first keeps
     * repeated calls from stacking.
     */
    private void startPolling()
    {
        if (refreshHandler != null)
            refreshHandler.removeCallbacks(pollTask);

        // Called on every arm and paired with stopHelper in stopPolling and onDestroy.
        MeescanApplication.instance.initHelper(getActivity());

        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                //  Ignore runs of a task that has since been replaced or stopped.
                if (this != pollTask)
                    return;

                MeescanApplication app = MeescanApplication.instance;
                // The label shows while the application holds a location and is removed from the
                // layout otherwise, rechecked on every poll.
                if (app.location != null)
                {
                    locationSharedLabel.setVisibility(View.VISIBLE);
                }
                else
                {
                    locationSharedLabel.setVisibility(View.GONE);
                }

                // fetchStatus re-arms polling itself, so this run does not repost.
                CurbsidePickupFragment.this.fetchStatus();
            }
        };
        pollTask = runnable;

        if (refreshHandler != null)
        {
            refreshHandler.removeCallbacks(runnable);
            // refreshInterval is multiplied by 1000 because postDelayed takes milliseconds: an
            // interval of 15 gives a 15000 ms delay.
            refreshHandler.postDelayed(pollTask, AppSession.getInstance().refreshInterval * 1000);
        }
    }

    /**
     * Removes the queued poll and clears pollTask; clearing it also makes an already-posted copy
     * return early and tells fetchStatus that no poll is active.
     */
    private void stopPolling()
    {
        if (refreshHandler != null)
            refreshHandler.removeCallbacks(pollTask);
        pollTask = null;

        MeescanApplication.instance.stopHelper();
    }

    /**
     * Fetches the current pickup and shows the matching panel. Any code other than -1 keeps
     * polling; -1 stops it. A failed poll keeps polling.
     */
    private void fetchStatus()
    {
        AppSession.getInstance().fetchActivePickupRequest(new ProfileCallback()
        {
            @Override
            public void onResult(PickupStatus status, String errorMessage)
            {
                // Replies can arrive after onDestroy; returning here keeps the callback away from
                // the views of a destroyed fragment.
                if (destroyed)
                    return;

                loadingBar.setVisibility(View.INVISIBLE);
                ((MainActivity)getActivity()).updateStatusBadge();
                if (status != null)
                {
                    // The cancellation message is passed for every code, but updateStatus shows it
                    // only for code 4.
                    updateStatus(status.statusCode, status.cancellationMessage);
                    if (status.statusCode != -1)
                    {
                        // Panels are switched directly, without slideViews, because this path also
                        // restores the screen after resumePolling has hidden every panel.
                        waitingView.setVisibility(View.INVISIBLE);
                        formView.setVisibility(View.INVISIBLE);
                        resultView.setVisibility(View.VISIBLE);
                        startPolling();
                    }
                    else
                    {
                        waitingView.setVisibility(View.VISIBLE);
                        formView.setVisibility(View.INVISIBLE);
                        resultView.setVisibility(View.INVISIBLE);
                        stopPolling();
                    }
                }
                else if (pollTask != null)
                {
                    // A failed poll of an active pickup keeps its panel and polls again.
                    startPolling();
                }
                else
                {
                    // A failed fetch with no active poll, such as the first fetch after
                    // onCreateView or after pausePolling, falls back to the waiting panel and does
                    // not start polling.
                    waitingView.setVisibility(View.VISIBLE);
                    formView.setVisibility(View.INVISIBLE);
                    resultView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void pausePolling()
    {
        // Leaves the panels as they are; resumePolling hides them again before the next fetch.
        stopPolling();
    }

    @Override
    public void resumePolling()
    {
        // Hides every panel behind the loading bar and lets the fetchStatus reply choose the
        // panel; the submit controls go back to their idle look, spinner hidden and button shown.
        waitingView.setVisibility(View.INVISIBLE);
        formView.setVisibility(View.INVISIBLE);
        resultView.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
        submitProgress.setVisibility(View.INVISIBLE);
        submitButton.setVisibility(View.VISIBLE);
        fetchStatus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Binds every view, prefills the form, wires the buttons and creates a fresh poll handler.
        // No fetch happens here, so all three panels stay hidden until a fetchStatus reply sets
        // them.
        View rootView = inflater.inflate(R.layout.curbside_tab, container, false);
        if (rootView != null)
        {
            waitingView = rootView.findViewById(R.id.home);
            formView = rootView.findViewById(R.id.form);
            resultView = rootView.findViewById(R.id.result);

            introText = rootView.findViewById(R.id.intro);
            loadingBar = rootView.findViewById(R.id.loadingBar);
            startButton = rootView.findViewById(R.id.startButton);
            emailInput = rootView.findViewById(R.id.nameInput);
            phoneInput = rootView.findViewById(R.id.phoneInput);
            locationTitle = rootView.findViewById(R.id.locationTitle);
            locationInput = rootView.findViewById(R.id.locationInput);
            submitButton = rootView.findViewById(R.id.submitButton);
            submitProgress = rootView.findViewById(R.id.submitProgress);
            stepOneLabel = rootView.findViewById(R.id.stepOneLabel);
            stepTwoLabel = rootView.findViewById(R.id.stepTwoLabel);
            stepThreeLabel = rootView.findViewById(R.id.stepThreeLabel);
            stepFourLabel = rootView.findViewById(R.id.stepFourLabel);
            stepFiveLabel = rootView.findViewById(R.id.stepFiveLabel);
            stepSixLabel = rootView.findViewById(R.id.stepSixLabel);
            statusTitle = rootView.findViewById(R.id.statusTitle);
            statusDetail = rootView.findViewById(R.id.statusDetail);
            timeline = rootView.findViewById(R.id.timeline);
            checkoutButton = rootView.findViewById(R.id.checkoutButton);
            cancelButton = rootView.findViewById(R.id.cancelButton);
            itemsHereButton = rootView.findViewById(R.id.itemsHereButton);
            actionProgress = rootView.findViewById(R.id.actionProgress);
            locationSharedLabel = rootView.findViewById(R.id.timerLabel);
        }

        waitingView.setVisibility(View.INVISIBLE);
        formView.setVisibility(View.INVISIBLE);
        resultView.setVisibility(View.INVISIBLE);

        // Prefers the email last sent with a pickup and falls back to the receipt email; the phone
        // below follows the same order with the session's phone number.
        String emailText = AppSession.getInstance().getCurbsideEmail();
        if (emailText == null)
            emailText = AppSession.getInstance().getEmailForReceipt();
        emailInput.setText(emailText);

        String phoneText = AppSession.getInstance().getCurbsidePhone();
        if (phoneText == null)
            phoneText = AppSession.getInstance().phoneNumber;
        phoneInput.setText(phoneText);

        startButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showStartScreen();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submitPickupForm();
            }
        });

        itemsHereButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                markItemsHere();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showCancelDialog();
            }
        });

        checkoutButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showCheckoutDialog();
            }
        });

        // Submit starts disabled and the watcher below enables it once the location field is
        // non-empty; email and phone are not checked.
        submitButton.setEnabled(false);

        // Each session text replaces the layout's default only when getText returns non-null.
        String text = AppSession.getInstance().getText("kiosk_curbside_intro");
        if (text != null)
            introText.setText(text);

        text = AppSession.getInstance().getText("kiosk_curbside_location_title");
        if (text != null)
            locationTitle.setText(text);

        text = AppSession.getInstance().getText("kiosk_curbside_location_example");
        if (text != null)
            locationInput.setHint(text);

        locationInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                submitButton.setEnabled(!locationInput.getText().toString().isEmpty());
            }
        });

        // Removes any poll queued on the previous handler and clears the token before the handler
        // is replaced, so an old task does not fetch for the new views.
        if (refreshHandler != null)
            refreshHandler.removeCallbacks(pollTask);
        pollTask = null;

        refreshHandler = new Handler();

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Fetch replies that arrive after this point return at the destroyed check in fetchStatus.
        MeescanApplication.instance.stopHelper();
        destroyed = true;
    }
}
