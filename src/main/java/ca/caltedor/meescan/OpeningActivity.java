/*
 * Runs the opening screen: a splash, then a start-up pass that ends on either an activation panel
 * or a main panel. startLoad resets the session and, from a posted message, asks for camera
 * permission. It then calls runStartupChecks, which asks for Bluetooth scan and location
 * permission, scans for a nearby library and passes through GpsCheckStep. With a library code, the
 * main panel fetches the library profile, and StartupLoadListener, LoginResultHandler and
 * ConnectionStatusHandler fill in the library, branch and patron areas through this activity's
 * package-visible views. startLoad ignores calls while canStartLoad is false, and onRestart skips
 * reloading while awaitingPermission is set.
 */
package ca.caltedor.meescan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class OpeningActivity extends AppCompatActivity
{
    /**
     * The activity itself as a Context, used for intents and dialogs here and by the helper
     * callbacks.
     */
    final Context context = this;

    /**
     * Request codes that onRequestPermissionsResult matches to pick the stored callback for each
     * permission.
     */
    private final int LOCATION_PERMISSION_REQUEST = 1;
    private final int CAMERA_PERMISSION_REQUEST = 2;
    private final int BLUETOOTH_PERMISSION_REQUEST = 3;

    /**
     * ACTIVATE_REQUEST and LOGIN_HISTORY_REQUEST are passed to startActivityForResult, and
     * onActivityResult acts only on LOGIN_HISTORY_REQUEST. Activity results and permission results
     * arrive through separate callbacks, so sharing the value 1 with LOCATION_PERMISSION_REQUEST
     * does not mix them.
     */
    private final int ACTIVATE_REQUEST = 1;
    private final int STATE_TWO = 2;
    private final int STATE_THREE = 3;
    private final int LOGIN_HISTORY_REQUEST = 4;

    private View rootView;
    /**
     * Views without private are shown, hidden and filled in directly by StartupLoadListener,
     * LoginResultHandler and ConnectionStatusHandler.
     */
    RelativeLayout overlayLayout;
    private ImageView logoImage;
    private TextView titleText;
    private ImageView splashImage;
    ProgressBar accountProgress;
    TextView statusText;
    TextView statusSubText;
    ProgressBar branchProgress;
    TextView branchText;
    TextView branchSubText;
    ProgressBar loadProgress;
    TextView versionText;
    TextView copyrightText;
    Button feedbackButton;
    private View mainPanel;
    private View locationPanel;
    Button activateButton;
    private TextView blinkingText;
    private ProgressBar gpsProgress;
    Button loginHistoryButton;
    ImageButton gpsHelpButton;
    ImageButton feedbackImageButton;

    /**
     * True once the splash has finished or been skipped; the first layout pass starts the splash
     * only while this is false.
     */
    private boolean splashDone = false;
    /**
     * Gate for startLoad. It is cleared when a pass begins, so refreshes arriving mid-pass are
     * ignored until a retry, restart, test mode switch, chosen login or failed profile fetch sets
     * it again.
     */
    boolean canStartLoad = true;
    private boolean animatingFlag = false;
    /**
     * Whether the splash animates. It is false when the activity is recreated or when the launch
     * intent asks for no animation.
     */
    private boolean showAnimation = false;
    /**
     * Set in onDestroy. StartupLoadListener and ConnectionStatusHandler check it before touching
     * views when their results arrive late.
     */
    boolean destroyed = false;
    /**
     * True while a permission prompt or location scan is pending. onRestart skips reloading while
     * it is set, and onRequestPermissionsResult and the scan callbacks clear it.
     */
    boolean awaitingPermission = false;

    /**
     * Patron details from an app link, read in onCreate. StartupLoadListener copies them into the
     * session after a successful profile fetch and clears them after a failed one.
     */
    String patronCode = null;
    String patronPin = null;
    Boolean patronSso = false;
    String patronDisplayCode = null;

    private Intent launchIntent;
    /**
     * The latest callback handed to each permission request; onRequestPermissionsResult calls it
     * when the matching answer arrives.
     */
    private FlagCallback locationCallback;
    private FlagCallback cameraCallback;
    private FlagCallback bluetoothCallback;

    // Several quick taps switch the app into test mode
    @SuppressLint("DefaultLocale")
    public void onActivateTestMode (View view)
    {
        // Counting runs only while test mode is off. Taps more than TAP_WINDOW_MS apart start the
        // count over: taps at 0, 400 and 1600 ms count 1, 2, then 1 again, because 1200 ms passed.
        if (!MeescanApplication.instance.testMode) {
            final long nowMillis = System.currentTimeMillis();
            if (nowMillis - lastTapTime > TAP_WINDOW_MS) {
                tapCount = 0;
            }

            lastTapTime = nowMillis;
            tapCount += 1;

            // On the seventh tap, any hint toast is cancelled, the selected branch is cleared and
            // a pass is forced in test mode. canStartLoad is set first because startLoad ignores
            // calls while it is false.
            if (tapCount >= TAPS_TO_TEST_MODE) {
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(this, "Test Mode Now Activated\n(transactions not real)", Toast.LENGTH_LONG);
                toast.show();
                AppSession.getInstance().selectBranch(null);
                canStartLoad = true;
                startLoad(true);
            } else if (tapCount >= TAPS_HINT_THRESHOLD) {
                if (toast != null) {
                    toast.cancel();
                }

                long remaining = TAPS_TO_TEST_MODE - tapCount;
                String message = String.format("%d more taps to activate test mode", remaining);

                toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Acts only on an OK result from the login history screen that carries data. Other requests,
     * cancelled results and a null intent are ignored.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if (requestCode == LOGIN_HISTORY_REQUEST) {
                if (resultCode == RESULT_OK) {
                    // -1: log in again, -2: log the current patron off, otherwise the index of a stored login
                    long historyResult = data.getLongExtra("ca.caltedor.meescan.login_history_result", -999);
                    if (historyResult == -1L) {
                        routeAfterLogout();
                    } else if (historyResult == -2L) {
                        // The dialog title names the patron by name, falling back to the display
                        // code and then to the raw code when the earlier value is empty.
                        String code = AppSession.getInstance().getPatronName();
                        if (TextUtils.isEmpty(code)) code = AppSession.getInstance().getPatronDisplayCode();
                        if (TextUtils.isEmpty(code)) code = AppSession.getInstance().getPatronCodeOrEmpty();

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle (getString(R.string.logout_patron_title_format, code));
                        builder.setMessage (getString(R.string.logout_patron_prompt_text));
                        builder.setNegativeButton (R.string.cancel, null);
                        builder.setPositiveButton (R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which)
                            {
                                // Confirming drops the current patron from stored logins, clears
                                // every patron and curbside field and the login provider flag, and
                                // dims the status area. No reload starts here.
                                AppSession sessionInfo = AppSession.getInstance();
                                String currentCode = sessionInfo.getPatronCodeOrEmpty();
                                if (!TextUtils.isEmpty(currentCode)) {
                                    LoginHistory.getInstance().remove(currentCode);
                                }

                                sessionInfo.setPatronCode(null);
                                sessionInfo.setPatronDisplayCode(null);
                                sessionInfo.setPatronName(null);
                                sessionInfo.setPatronPin(null);
                                sessionInfo.setCurbsideEmail(null);
                                sessionInfo.setCurbsidePhone(null);
                                sessionInfo.setUseLoginProvider(false);

                                statusText.setText(getString(R.string.no_user_name_placeholder));
                                statusText.setAlpha(0.4f);
                                statusSubText.setAlpha(0.4f);
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        // Any other value is an index into getOtherEntries. That entry's stored
                        // code, display code, PIN, provider flag and curbside details replace the
                        // session patron, and the name is cleared. canStartLoad is re-armed so the
                        // reload actually runs.
                        ArrayList<HistoryEntry> otherEntries = LoginHistory.getInstance().getOtherEntries();
                        HistoryEntry loginObject = otherEntries.get((int) historyResult);

                        AppSession sessionInfo = AppSession.getInstance();
                        sessionInfo.setPatronCode(loginObject.patronCode);
                        sessionInfo.setPatronDisplayCode(loginObject.patronDisplayCode);
                        sessionInfo.setPatronName(null);
                        sessionInfo.setPatronPin(loginObject.patronPin);
                        sessionInfo.setUseLoginProvider(loginObject.useLoginProvider);
                        sessionInfo.setCurbsideEmail(loginObject.curbsideEmail);
                        sessionInfo.setCurbsidePhone(loginObject.curbsidePhone);

                        canStartLoad = true;
                        refreshStartup();
                    }
                }
            }
        }
    }

    /**
     * Opens branch selection only when the library is loaded, selection is not hidden, location is
     * not both enabled and enforced, and there are at least two branches; otherwise the tap does
     * nothing.
     */
    public void onChangeBranches (View view)
    {
        AppSession sessionInfo = AppSession.getInstance();
        if (sessionInfo.libraryLoaded && !sessionInfo.isBranchSelectionHidden() && (!sessionInfo.enableLocation || !sessionInfo.enforceLocation)) {
            if (sessionInfo.branches.size() > 1) {
                Intent intent = new Intent(context, BranchSelectActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Binds the views, reads app-link patron details and decides whether the splash animates. It
     * waits for the first layout pass to start the splash, because the animation moves the image
     * by its laid-out x and y.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        launchIntent = getIntent();

        setContentView(R.layout.activity_opening);

        rootView = findViewById(R.id.opening_root_layout);
        logoImage = findViewById(R.id.opening_logo_image);
        titleText = findViewById(R.id.opening_title_text);
        splashImage = findViewById(R.id.opening_splash_image);
        locationPanel = findViewById(R.id.opening_location_panel);
        mainPanel = findViewById(R.id.opening_main_panel);

        TextView txtActivate = locationPanel.findViewById(R.id.opening_location_text);

        // Sets the splash width to keep the drawable's aspect ratio at the layout height. For
        // example, a 400 by 200 drawable in a 100-pixel-high slot gives a ratio of 2 and a width
        // of 200. The layout height must be an exact pixel size for this to hold.
        splashImage.setMaxWidth(100);
        ViewGroup.LayoutParams resizeParams = splashImage.getLayoutParams();
        float heightRatio = (float) splashImage.getDrawable().getIntrinsicHeight() / resizeParams.height;
        resizeParams.width = Math.round(splashImage.getDrawable().getIntrinsicWidth() / heightRatio);
        splashImage.setLayoutParams(resizeParams);
        splashImage.requestLayout();

        // The two-argument Html.fromHtml exists from API 24 (N); older devices use the
        // one-argument form.
        txtActivate.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(getString(R.string.activate_text), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(getString(R.string.activate_text)));

        accountProgress = findViewById(R.id.opening_account_progress);

        statusText = findViewById(R.id.opening_status_text);
        statusSubText = findViewById(R.id.opening_status_sub_text);
        branchProgress = findViewById(R.id.opening_branch_progress);
        branchText = findViewById(R.id.opening_branch_text);
        overlayLayout = findViewById(R.id.opening_overlay_layout);
        branchSubText = findViewById(R.id.opening_branch_sub_text);
        loadProgress = findViewById(R.id.opening_loading_progress);

        versionText = findViewById(R.id.opening_version_text);
        copyrightText = findViewById(R.id.opening_copyright_text);

        feedbackButton = findViewById(R.id.opening_feedback_button);
        activateButton = findViewById(R.id.opening_start_activation_button);

        blinkingText = findViewById(R.id.opening_blinking_text);
        gpsProgress = findViewById(R.id.opening_gps_progress);

        loginHistoryButton = findViewById(R.id.opening_login_history_button);
        gpsHelpButton = findViewById(R.id.opening_status_help_button);
        feedbackImageButton = findViewById(R.id.opening_feedback_image_button);

        // An app link may carry patron credentials as query parameters, which wait in fields until
        // the library profile loads. A missing patron_sso parses as false.
        Uri data = getIntent().getData();
        if (data != null && data.isHierarchical()) {
            patronCode = data.getQueryParameter("patron_code");
            patronPin = data.getQueryParameter("patron_pin");
            patronSso = Boolean.parseBoolean(data.getQueryParameter("patron_sso"));
            patronDisplayCode = data.getQueryParameter("patron_display_code");
            Log.i("Opening", "Activated by app link. patron_code=" + patronCode + ", patron_display_code=" + patronDisplayCode + ", patron_sso=" + patronSso);
        }

        // Everything starts hidden so nothing shows until a panel is chosen.
        resetViews();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        splashDone = false;
        // A recreated activity skips the animation. A fresh launch animates unless the intent's
        // no_animation extra is true, and a missing intent also animates.
        if (savedInstanceState != null) {
            showAnimation = false;
        } else {
            Intent intent = launchIntent;
            if (intent != null) {
                showAnimation = !intent.getBooleanExtra("ca.caltedor.meescan.opening.no_animation", false);
            } else {
                showAnimation = true;
            }
        }

        canStartLoad = true;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout ()
            {
                // The listener removes itself so the splash starts on the first layout pass only,
                // not on every later layout.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (!splashDone) {
                    showSplashAnimation();
                }
            }
        });
    }

    @Override
    protected void onDestroy ()
    {
        super.onDestroy();
        destroyed = true;
    }

    public void onGpsHelp (View view)
    {
        openGpsHelp();
    }

    /**
     * Started for a result so onActivityResult can act on the entry the user chose.
     */
    public void onLoginHistoryButton (View view)
    {
        Intent intent = new Intent(this, LoginHistoryActivity.class);
        startActivityForResult(intent, LOGIN_HISTORY_REQUEST);
    }

    /**
     * Hands each permission answer to the stored callback for its request code. An empty result
     * array, which the platform sends when a prompt is interrupted, counts as refused.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Cleared before the callback runs, because the callback may set it again when it starts a
        // scan.
        awaitingPermission = false;

        // A screen made again while the prompt was open (a turned device) has no callback yet; its
        // own start-up checks ask again.
        if (requestCode == LOCATION_PERMISSION_REQUEST && locationCallback != null) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationCallback.onResult(true);
            } else {
                locationCallback.onResult(false);
            }
        } else if (requestCode == CAMERA_PERMISSION_REQUEST && cameraCallback != null) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraCallback.onResult(true);
            } else {
                cameraCallback.onResult(false);
            }
        } else if (requestCode == BLUETOOTH_PERMISSION_REQUEST && bluetoothCallback != null) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                bluetoothCallback.onResult(true);
            } else {
                bluetoothCallback.onResult(false);
            }
        }
    }

    /**
     * Coming back to this screen starts a fresh pass unless a permission prompt or scan is still
     * pending. canStartLoad is re-armed so the pass is not ignored.
     */
    @Override
    protected void onRestart ()
    {
        super.onRestart();
        if (!awaitingPermission) {
            canStartLoad = true;
            refreshStartup();
        }
    }

    public void onSendFeedbackButton (View view)
    {
        Intent intent = new Intent(context, FeedbackActivity.class);
        startActivity(intent);

        overridePendingTransition(R.anim.out_bottom_up_neutral, R.anim.out_bottom_up_top_down);
    }

    /**
     * The activation panel is hidden before ActivateActivity opens.
     */
    public void onStartActivationButton (View view)
    {
        locationPanel.setVisibility(View.INVISIBLE);
        startActivation();
    }

    /**
     * Sends the user to the first unfinished step: activation without a loaded library, branch
     * selection without a branch, login without a loaded patron, and the operation choice when
     * returns are allowed; otherwise it goes straight to the main screen.
     */
    public void onStartButton (View view)
    {
        Intent intent = null;
        AppSession sessionInfo = AppSession.getInstance();
        if (!sessionInfo.libraryLoaded) {
            intent = new Intent(context, ActivateActivity.class);
        } else if (sessionInfo.findSelectedBranch() == null) {
            intent = new Intent(context, BranchSelectActivity.class);
        } else if (!sessionInfo.patronLoaded) {
            intent = new Intent(context, LoginActivity.class);
        } else if (AppSession.getInstance().allowsReturns()) {
            intent = new Intent(context, OperationSelectActivity.class);
        } else {
            goToMain();
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Re-arms canStartLoad so the reload is not ignored.
     */
    public void onTryAgainButton (View view)
    {
        canStartLoad = true;
        refreshStartup();
    }

    /**
     * Either animates the splash image into the top-left corner at 75% scale or puts it there at
     * once. Both paths mark the splash done and start the first pass.
     */
    private void showSplashAnimation ()
    {
        if (showAnimation) {
            Animation logoAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.logo_anim);
            logoAnimation.setDuration(4000);
            logoImage.startAnimation(logoAnimation);
            logoImage.setVisibility(View.VISIBLE);

            Animation titleAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            titleAnimation.setStartOffset(1000);
            titleAnimation.setDuration(500);
            titleText.startAnimation(titleAnimation);
            titleText.setVisibility(View.VISIBLE);

            AnimationSet animSet = new AnimationSet(true);
            animSet.setFillBefore(true);
            animSet.setFillAfter(true);
            animSet.setInterpolator(getApplicationContext(), android.R.anim.accelerate_decelerate_interpolator);

            // The set fades in over the first 500 ms. From 1000 to 1500 ms it shrinks to 0.75
            // about its own top-left corner while moving by minus its x and y, ending at (0, 0);
            // fillAfter keeps that last frame.
            Animation a = new AlphaAnimation((float) 0, (float) 1);
            a.setDuration(500);
            animSet.addAnimation(a);

            a = new ScaleAnimation(1, 0.75f, 1, 0.75f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            a.setDuration(500);
            a.setStartOffset(1000);
            animSet.addAnimation(a);

            a = new TranslateAnimation(0, 0 - splashImage.getX(), 0, -splashImage.getY());
            a.setDuration(500);
            a.setStartOffset(1000);
            animSet.addAnimation(a);

            animSet.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart (Animation animation)
                {
                }

                @Override
                public void onAnimationEnd (Animation animation)
                {
                    // The first pass starts only after the move ends, about 1.5 seconds in.
                    splashDone = true;
                    refreshStartup();
                }

                @Override
                public void onAnimationRepeat (Animation animation)
                {
                }
            });

            splashImage.startAnimation(animSet);
            splashImage.setVisibility(View.VISIBLE);
        } else {
            // Without animation, the image is placed in the end state the animation reaches:
            // position (0, 0), pivot at the top-left, scale 0.75. The title stays hidden on this
            // path.
            logoImage.setAlpha(1.0f);
            logoImage.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.INVISIBLE);

            splashImage.setX(0);
            splashImage.setY(0);
            splashImage.setPivotX(0);
            splashImage.setPivotY(0);
            splashImage.setScaleX(0.75f);
            splashImage.setScaleY(0.75f);
            splashImage.setVisibility(View.VISIBLE);

            splashDone = true;
            refreshStartup();
        }
    }

    /**
     * Tap counting state for onActivateTestMode; startLoad resets both the count and the time.
     */
    private long lastTapTime = 0L;
    private int tapCount = 0;
    private Toast toast = null;

    /**
     * Taps must come within one second of each other; hints start at the fourth tap and test mode
     * switches on at the seventh.
     */
    private final long TAP_WINDOW_MS = 1000L;
    private final long TAPS_TO_TEST_MODE = 7L;
    private final long TAPS_HINT_THRESHOLD = 4L;

    /**
     * Visible starts an endless pulse that fades in over 1500 ms and back out, reversing each
     * time. Hidden stops the pulse and removes the text from layout.
     */
    private void setBlinkingVisible (boolean visible)
    {
        if (visible) {
            blinkingText.setVisibility(View.VISIBLE);

            Animation blink = new AlphaAnimation(0.0f, 1.0f);
            blink.setDuration(1500);
            blink.setStartOffset(0);
            blink.setRepeatMode(Animation.REVERSE);
            blink.setRepeatCount(Animation.INFINITE);

            blinkingText.startAnimation(blink);
        } else {
            blinkingText.clearAnimation();
            blinkingText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the activation panel. The blinking text appears on API 23 and later while fine
     * location permission is missing, since runtime permissions start at that level.
     */
    private void showLocationPanel ()
    {
        resetViews();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                setBlinkingVisible(true);
            }
        }

        locationPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the main panel and starts the library profile fetch; StartupLoadListener takes its
     * result and drives the rest of the screen.
     */
    private void showMainPanel ()
    {
        resetViews();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                setBlinkingVisible(true);
            }
        }
        mainPanel.setVisibility(View.VISIBLE);

        AppSession sessionInfo = AppSession.getInstance();
        // The session's itemReturn flag is cleared each time the main panel appears.
        sessionInfo.itemReturn = false;

        // The loading spinner shows only when the profile is not yet loaded; StartupLoadListener
        // hides it.
        if (!sessionInfo.libraryLoaded) {
            loadProgress.setVisibility(View.VISIBLE);
        }

        sessionInfo.fetchLibraryProfile(new StartupLoadListener(this, sessionInfo));
    }

    /**
     * Stores the callback first so onRequestPermissionsResult can reach it. It then calls the
     * callback at once when the permission is held, shows a rationale dialog when the system says
     * one is due, or else prompts directly. requestCameraPermission and requestLocationPermission
     * follow the same pattern.
     */
    private void requestBluetoothScanPermission (FlagCallback callback)
    {
        bluetoothCallback = callback;
        if (MeescanApplication.instance.hasBluetoothScanPermission(context)) {
            callback.onResult(true);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle (getString(R.string.scanner_permission_title));
            builder.setMessage (getString(R.string.scanner_permission_text));
            builder.setPositiveButton (R.string.scanner_permission_button, null);
            // The prompt follows any dismissal of the rationale dialog, including its button,
            // which has no listener of its own.
            builder.setOnDismissListener (new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss (DialogInterface dialog)
                {
                    awaitingPermission = true;
                    requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN}, BLUETOOTH_PERMISSION_REQUEST);
                }
            });
            builder.show();
        } else {
            // awaitingPermission is set before each prompt so onRestart will not start a pass
            // while the prompt is up.
            awaitingPermission = true;
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN}, BLUETOOTH_PERMISSION_REQUEST);
        }
    }

    private void requestCameraPermission (FlagCallback callback)
    {
        cameraCallback = callback;
        if (MeescanApplication.instance.hasCameraPermission(context)) {
            callback.onResult(true);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle (getString(R.string.camera_permission_title));
            builder.setMessage (getString(R.string.camera_permission_text));
            builder.setPositiveButton (R.string.camera_permission_button, null);

            builder.setOnDismissListener (new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss (DialogInterface dialog)
                {
                    awaitingPermission = true;
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
                }
            });
            builder.show();
        } else {
            awaitingPermission = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    /**
     * Package-visible because LocationPermissionStep calls it directly.
     */
    final void requestLocationPermission (FlagCallback callback)
    {
        locationCallback = callback;
        if (MeescanApplication.instance.hasLocationPermission(context)) {
            callback.onResult(true);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle (getString(R.string.location_permission_title));
            builder.setMessage (getString(R.string.location_permission_text));
            builder.setPositiveButton (R.string.location_permission_button, null);
            builder.setOnDismissListener (new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss (DialogInterface dialog)
                {
                    awaitingPermission = true;
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
                }
            });
            builder.show();
        } else {
            awaitingPermission = true;
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        }
    }

    /**
     * With location enabled, runs the Bluetooth and location permission chain and a proximity
     * lookup, starting at LocationPermissionStep, before reporting. Otherwise it reports not
     * onsite at once, with the branch's code when there is exactly one branch and null otherwise.
     */
    final void checkSession (int timeoutMs, ResultCallback2 callback)
    {
        AppSession sessionInfo = AppSession.getInstance();
        if (sessionInfo.enableLocation) {
            requestBluetoothScanPermission(new LocationPermissionStep(this, this, timeoutMs, callback));
        } else {
            if (AppSession.getInstance().branches.size() == 1) {
                callback.onResult(false, AppSession.getInstance().branches.get(0).code);
            } else {
                callback.onResult(false, null);
            }
        }
    }

    /**
     * A patron from an app link counts as present when patron_code was given, even if the other
     * parameters were absent.
     */
    final boolean hasAppLinkPatron ()
    {
        return patronCode != null;
    }

    final void clearAppLinkPatron ()
    {
        patronCode = null;
        patronPin = null;
        patronSso = false;
        patronDisplayCode = null;
    }

    /**
     * Posts the launch to this thread's message queue so it runs after the current click handling
     * returns.
     */
    private void startActivation ()
    {
        final OpeningActivity activity = this;
        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run ()
            {
                Intent activateIntent = new Intent(activity.context, ActivateActivity.class);
                startActivityForResult(activateIntent, ACTIVATE_REQUEST);
            }
        });
    }

    /**
     * Every normal reload turns test mode off, because startLoad writes its argument to the
     * application's test mode flag.
     */
    final void refreshStartup ()
    {
        startLoad(false);
    }

    /**
     * Runs one start-up pass when allowed. It resets tap counting, sets test mode, resets session
     * state and hides both panels, then asks for camera permission and, whatever the answer, runs
     * the start-up checks. The pass ends on the main panel when a library code is known and on the
     * activation panel otherwise.
     */
    private void startLoad (boolean testMode)
    {
        if (canStartLoad) {
            canStartLoad = false;

            lastTapTime = 0L;
            tapCount = 0;
            MeescanApplication.instance.testMode = testMode;

            AppSession.getInstance().resetState();
            locationPanel.setVisibility(View.INVISIBLE);
            mainPanel.setVisibility(View.INVISIBLE);

            final OpeningActivity activity = this;
            Handler handler = new Handler();
            // The permission chain starts from a posted message, after the current caller has
            // returned.
            handler.post(new Runnable()
            {
                @Override
                public void run ()
                {
                    activity.requestCameraPermission(new FlagCallback()
                    {
                        @Override
                        public void onResult (boolean granted)
                        {
                            activity.runStartupChecks(new FlagCallback()
                            {
                                @Override
                                public void onResult (boolean success)
                                {
                                    if (AppSession.getInstance().hasLibraryCode()) {
                                        activity.showMainPanel();
                                    } else {
                                        activity.showLocationPanel();
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Hides every status, branch and panel view and stops the blink, leaving only the overlay
     * visible for callers to build on. The buttons use GONE and free their layout space, while
     * texts and spinners use INVISIBLE and keep theirs.
     */
    private void resetViews ()
    {
        accountProgress.setVisibility(View.INVISIBLE);
        statusText.setVisibility(View.INVISIBLE);
        statusSubText.setVisibility(View.INVISIBLE);
        branchProgress.setVisibility(View.INVISIBLE);
        branchText.setVisibility(View.INVISIBLE);
        branchSubText.setVisibility(View.INVISIBLE);
        overlayLayout.setVisibility(View.VISIBLE);
        loadProgress.setVisibility(View.INVISIBLE);
        versionText.setVisibility(View.INVISIBLE);
        copyrightText.setVisibility(View.INVISIBLE);
        feedbackButton.setVisibility(View.INVISIBLE);
        locationPanel.setVisibility(View.INVISIBLE);
        mainPanel.setVisibility(View.INVISIBLE);
        activateButton.setVisibility(View.GONE);
        gpsProgress.setVisibility(View.INVISIBLE);

        loginHistoryButton.setVisibility(View.GONE);
        gpsHelpButton.setVisibility(View.GONE);
        feedbackImageButton.setVisibility(View.GONE);
        setBlinkingVisible(false);
    }

    /**
     * Opens MainActivity with a right-to-left slide.
     */
    final void goToMain ()
    {
        Intent intent = new Intent(context, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_right_left, R.anim.out_right_left);
    }

    // Builds with a fixed library code skip the location scan; otherwise scan for a nearby library
    private void ensureReady (final FlagCallback callback)
    {
        // getIdentifier returns 0 when no library_code string resource exists. When that resource
        // is present, permissions and the scan are skipped and false is reported, leaving
        // GpsCheckStep to decide by whether the session has a library code.
        int libCodeId = MeescanApplication.getInstance().getResources().getIdentifier("library_code", "string", context.getPackageName());
        if (libCodeId != 0) {
            callback.onResult(false);
        } else {
            final OpeningActivity activity = this;
            requestBluetoothScanPermission(new FlagCallback()
            {
                @Override
                public void onResult (boolean granted)
                {
                    // Location permission is asked for whatever the Bluetooth answer was.
                    activity.requestLocationPermission(new FlagCallback()
                    {
                        @Override
                        public void onResult (boolean granted)
                        {
                            if (granted) {
                                gpsProgress.setVisibility(View.VISIBLE);
                                // Set so onRestart will not start a pass while the scan runs; the
                                // scan callback clears it.
                                awaitingPermission = true;

                                // A known library code gets a short 3-second scan; without one,
                                // the scan gets 10 seconds.
                                int timeoutMs = AppSession.getInstance().hasLibraryCode() ? 3000 : 10000;

                                new GeoactivationScanner().start(activity, timeoutMs, 500.0, new FlagCallback()
                                {
                                    @Override
                                    public void onResult (boolean found)
                                    {
                                        awaitingPermission = false;
                                        gpsProgress.setVisibility(View.INVISIBLE);
                                        callback.onResult(found);
                                    }
                                });
                            } else {
                                // Refused location permission skips the scan and reports true.
                                callback.onResult(true);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Wraps the caller's callback in GpsCheckStep, which passes it on directly when a library code
     * is known and otherwise stops at a GPS dialog.
     */
    final void runStartupChecks (FlagCallback callback)
    {
        ensureReady(new GpsCheckStep(this, callback, this));
    }

    /**
     * With a library loaded, clears the patron but keeps the curbside details. It then opens
     * branch selection when selection is shown and no branch is chosen, and login in every other
     * case; with no library loaded, nothing happens.
     */
    private void routeAfterLogout ()
    {
        Intent intent = null;
        AppSession sessionInfo = AppSession.getInstance();
        if (sessionInfo.libraryLoaded) {
            AppSession.getInstance().setPatronCode(null);
            AppSession.getInstance().setPatronDisplayCode(null);
            AppSession.getInstance().setPatronName(null);
            AppSession.getInstance().setPatronPin(null);
            AppSession.getInstance().setUseLoginProvider(false);

            if (sessionInfo.isBranchSelectionHidden()) {
                intent = new Intent(context, LoginActivity.class);
            } else if (sessionInfo.enableLocation && sessionInfo.enforceLocation && sessionInfo.findSelectedBranch() != null) {
                intent = new Intent(context, LoginActivity.class);
            } else if (sessionInfo.findSelectedBranch() == null) {
                intent = new Intent(context, BranchSelectActivity.class);
            } else {
                intent = new Intent(context, LoginActivity.class);
            }
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Opens the GPS help page in whichever app handles web links.
     */
    public void openGpsHelp ()
    {
        Intent implicitIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/android-gps.html"));
        startActivity(implicitIntent);
    }
}
