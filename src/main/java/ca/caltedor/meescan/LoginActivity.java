/*
 * Collects a patron's credentials and signs them in through the shared AppSession singleton. The
 * session's settings shape the form. In SSO mode the code field is locked, and both the field and
 * the scan button open SSOActivity. Otherwise the code can be typed, scanned with ScannerActivity,
 * or both, with an optional PIN. A shared text watcher keeps the login button enabled only while
 * the needed fields hold text. onStartButton copies the fields into the session and calls
 * confirmPatronHolds, whose callback moves on to the next screen or shows the error and, when
 * money is owed, a checkout dialog. Keyboard focus is tracked by hand through focusedField and the
 * touch listener.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class LoginActivity extends androidx.appcompat.app.AppCompatActivity implements TextView.OnEditorActionListener, View.OnTouchListener {
    private EditText codeField;
    private EditText pinField;
    private Button loginButton;
    private View loginOverlay;
    private ProgressBar progressBar;
    private TextView errorText;
    private ImageButton scanButton;
    /**
     * Key listener the code field is created with, saved in onCreate before updateFieldState can
     * set it to null, so typing can be turned back on later.
     */
    private KeyListener defaultKeyListener;
    /**
     * Field whose cursor is shown and that owns the soft keyboard; null while the keyboard is
     * hidden.
     */
    private EditText focusedField = null;

    /**
     * The activity itself, kept as a field so the anonymous login callback can pass it where a
     * Context is needed.
     */
    private final Context context = this;
    /**
     * Set once the activity is destroyed, so late login results are ignored.
     */
    private boolean destroyed = false;

    private RadioGroup loginMethodGroup;
    private RadioButton netIdRadio;
    private RadioButton barcodeRadio;

    /**
     * Does nothing when no field is focused. Otherwise it hides the cursor and keyboard, drops
     * focus and forgets the field, so a second call is harmless.
     */
    private void hideKeyboard() {
        if(focusedField != null) {
            focusedField.setCursorVisible(false);
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedField.getWindowToken(), 0);
            focusedField.clearFocus();
            focusedField = null;
        }
    }
    /**
     * Helper method to open SSO screen
     */
    private void openSsoScreen() {
        Intent intent = new Intent(this, SSOActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }
    /**
     * Only clickability and focusability change, not setEnabled, so a locked field still gets
     * touch events and onTouch can react to taps on it.
     */
    private void setFieldEnabled(EditText editText, boolean enabled) {
        editText.setClickable(enabled);
        editText.setFocusableInTouchMode(enabled);
        editText.setFocusable(enabled);
    }
    /**
     * Shared by both fields. Each edit re-checks whether login can be pressed, including setText
     * calls from loadSavedCredentials and onActivityResult.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Ignore
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateLoginButtonState();
        }
        @Override
        public void afterTextChanged(Editable s) {}
    };
    /**
     * Set keyboard focus to a field by showing its cursor and opening the keyboard.
     *
     * @param field The Control to receive focus
     */
    private void focusField(final EditText field) {
        // Only the previous field's cursor is hidden; the keyboard is not closed, just shown again
        // for the new field.
        if(focusedField != null) {
            focusedField.setCursorVisible(false);
        }
        focusedField = field;
        field.setCursorVisible(true);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(focusedField, 0);
    }

    private void openMainScreen() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }
    /**
     * Reload previously saved credentials from the configuration.
     */
    private void loadSavedCredentials() {
        // The session's stored PIN and code are shown first. setText fires the text watcher, so
        // the login button follows the loaded values.
        pinField.setText(AppSession.getInstance().getPatronPinOrEmpty());
        codeField.setText(AppSession.getInstance().getPatronCodeOrEmpty());

        // In SSO mode a non-empty display code replaces the stored code in the field.
        if(AppSession.getInstance().isSsoEnabled() && !TextUtils.isEmpty(AppSession.getInstance().getPatronDisplayCode())) {
            codeField.setText(AppSession.getInstance().getPatronDisplayCode());
        }
    }

    /**
     * Enable or disable fields based on the site config and the login method.
     */
    private void updateFieldState() {
        // SSO: the field is read-only, and the scan button becomes an account button that opens
        // the SSO screen.
        if(AppSession.getInstance().isSsoEnabled()) {
            setFieldEnabled(codeField, false);
            // setInputType installs a key listener of its own, so it comes before the listener is
            // removed.
            codeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            codeField.setKeyListener(null);
            codeField.setHint(R.string.login_code_hint_sso);
            scanButton.setImageResource(R.drawable.ic_accountcircle);
            ((TextView)findViewById(R.id.scanButtonLabel)).setText(R.string.login_method_netid);
            scanButton.setVisibility(View.VISIBLE);
        } else {
            // Outside SSO the code field takes text or digits only, as the site allows.
            int codeType = AppSession.getInstance().patronCodeAcceptsAlpha ?
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS :
                    InputType.TYPE_CLASS_NUMBER;
            codeField.setInputType(codeType);
            scanButton.setImageResource(R.drawable.ic_scan);
            ((TextView)findViewById(R.id.scanButtonLabel)).setText(R.string.scan_button);
            // Two flags give four cases. A valid scanner config with editing allowed permits
            // typing or scanning. No config with editing allowed permits typing only. No config in
            // scan-only mode locks the field with no hint and hides the scan button. A config in
            // scan-only mode locks the field and leaves scanning as the only way in.
            String scannerConfig = AppSession.getInstance().getPatronCodeScannerConfig();
            // A null config counts as no scanner, so isValidConfig is never called with null.
            boolean hasScannerConfig = scannerConfig != null && ScannerActivity.isValidConfig(scannerConfig);
            boolean editable = !AppSession.getInstance().isPatronScanOnly();

            if(hasScannerConfig && editable) {
                setFieldEnabled(codeField, true);
                codeField.setKeyListener(defaultKeyListener);
                codeField.setHint(R.string.login_code_hint_scan);
                scanButton.setVisibility(View.VISIBLE);
            } else if (!hasScannerConfig) {
                if(editable) {
                    setFieldEnabled(codeField, true);
                    codeField.setKeyListener(defaultKeyListener);
                    codeField.setHint(R.string.login_code_hint_manual);
                } else {
                    setFieldEnabled(codeField, false);
                    codeField.setKeyListener(null);
                    codeField.setHint("");
                }
                scanButton.setVisibility(View.GONE);
            } else {
                setFieldEnabled(codeField, false);
                codeField.setKeyListener(null);
                codeField.setHint(R.string.login_code_hint_scan_only);
                scanButton.setVisibility(View.VISIBLE);
            }
            // setKeyListener takes the input type from the listener, so the code's own type is
            // given again, leaving the listener as it is.
            codeField.setRawInputType(codeType);
        }

        // The PIN row shows only when a PIN is required outside SSO. A password input type makes
        // TextView switch to a monospace face, which is why the typeface is set back after the
        // type.
        if(AppSession.getInstance().isPinRequired() && !AppSession.getInstance().isSsoEnabled()) {
            findViewById(R.id.pinLayout).setVisibility(View.VISIBLE);
            // Text or numeric password input, depending on the site:
            pinField.setInputType(AppSession.getInstance().pinAcceptsAlpha ?
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    :
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
            );
            // Reset the typeface to the default:
            pinField.setTypeface(Typeface.DEFAULT);
        } else {
            findViewById(R.id.pinLayout).setVisibility(View.GONE);
        }

        applyLabels();
    }

    /**
     * Both values are trimmed before the check, so a field holding only spaces leaves the button
     * disabled.
     */
    private void updateLoginButtonState() {
        boolean hasCode = !codeField.getText().toString().trim().isEmpty();
        // isPinRequired() is false in SSO mode, so SSO login needs no text in the hidden PIN field.
        boolean hasPinIfNeeded = !AppSession.getInstance().isPinRequired() ||
                !pinField.getText().toString().trim().isEmpty();

        loginButton.setEnabled(hasCode && hasPinIfNeeded);
    }

    /**
     * Apply site-configured labels to the login view
     */
    private void applyLabels() {
        // The code title falls back in order: the site's SSO title (SSO mode only), then the
        // site's code title, then the built-in default. A null from getText means the site gives
        // no such text.
        TextView codeTitle = findViewById(R.id.codeTitle);
        // Try the SSO label first (only applies in SSO mode)...
        String label = AppSession.getInstance().isSsoEnabled()
                ? AppSession.getInstance().getText("login_sso_title")
                : null;
        // ...then the regular code label
        if(label == null) {
            label = AppSession.getInstance().getText("login_code_title");
        }

        if(label != null) {
            codeTitle.setText(label);
        } else {
            codeTitle.setText(R.string.login_code_default);
        }

        // The PIN title and hint each use the site's text when given, else the built-in default.
        TextView pinTitle = findViewById(R.id.pinTitle);
        label = AppSession.getInstance().getText("login_pin_title");
        if(label != null) {
            pinTitle.setText(label);
        } else {
            pinTitle.setText(R.string.login_pin_default);
        }

        EditText pinField = findViewById(R.id.pinField);
        label = AppSession.getInstance().getText("login_pin_hint");
        if(label != null) {
            pinField.setHint(label);
        } else {
            pinField.setHint(R.string.login_pin_hint_default);
        }

        // Radio labels are replaced only when the site gives text; otherwise the layout's own
        // labels stay.
        if(AppSession.getInstance().isSsoDualMode()) {
            String netIdLabel = AppSession.getInstance().getText("login_selector_netid");
            String barcodeLabel = AppSession.getInstance().getText("login_selector_barcode");

            if(netIdLabel != null) {
                netIdRadio.setText(netIdLabel);
            }
            if(barcodeLabel != null) {
                barcodeRadio.setText(barcodeLabel);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful result is taken as a scan, since onScanButton holds the only
        // startActivityForResult call here. The field shows the barcode as returned while the
        // session gets it trimmed, so " 12345 " is shown with its spaces and stored as "12345".
        if(resultCode == RESULT_OK) {
            String barcode = data.getStringExtra("ca.caltedor.meescan.barcode");
            hideKeyboard();
            codeField.setText(barcode);
            // Trim it in case the barcode contains spaces
            AppSession.getInstance().setPatronCode(barcode.trim());
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_login);

        // Touching outside the fields hides the keyboard:
        findViewById(R.id.loginLayout).setOnTouchListener(this);
        findViewById(R.id.loginOverlay).setOnTouchListener(this);
        findViewById(R.id.main_list).setOnTouchListener(this);

        // Views are looked up once and kept in fields for the other methods.
        loginButton = (Button)findViewById(R.id.loginButton);
        loginOverlay = findViewById(R.id.loginOverlay);
        progressBar = (ProgressBar)findViewById(R.id.loginProgress);
        errorText = (TextView)findViewById(R.id.loginError);
        codeField = (EditText)findViewById(R.id.codeField);
        pinField = (EditText)findViewById(R.id.pinField);
        scanButton = (ImageButton)findViewById(R.id.scanButton);

        codeField.setOnTouchListener(this);
        codeField.setOnEditorActionListener(this);
        codeField.addTextChangedListener(textWatcher);
        // Saved before updateFieldState runs, since in SSO or scan-only mode it replaces the
        // listener with null and this is the only copy.
        defaultKeyListener = codeField.getKeyListener();
        pinField.setOnTouchListener(this);
        pinField.setOnEditorActionListener(this);
        pinField.addTextChangedListener(textWatcher);

        loginMethodGroup = (RadioGroup)findViewById(R.id.loginMethodGroup);
        netIdRadio = (RadioButton)findViewById(R.id.netIdRadio);
        barcodeRadio = (RadioButton)findViewById(R.id.barcodeRadio);

        // In dual mode the user picks NetID or barcode login. With no saved code and no choice
        // made yet, NetID is preselected; otherwise the radio reflects the session's current
        // choice.
        if(AppSession.getInstance().isSsoDualMode()) {
            loginMethodGroup.setVisibility(View.VISIBLE);

            if (AppSession.getInstance().getPatronCodeOrEmpty().isEmpty() && !AppSession.getInstance().isLoginMethodChosen()) {
                AppSession.getInstance().setUseLoginProvider(true);
            }

            loginMethodGroup.check(AppSession.getInstance().isUseLoginProvider()
                    ? R.id.netIdRadio
                    : R.id.barcodeRadio
            );
        } else {
            loginMethodGroup.setVisibility(View.GONE);
        }

        // Field setup comes before the button check. The saved code and PIN are filled in only by
        // onResume, whose setText calls run the text watcher again.
        updateFieldState();
        updateLoginButtonState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // No longer safe to enter any responses.
        destroyed = true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The Enter key or the Done action closes the keyboard; other actions leave it open.
        if((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard();
        }
        // Allow the event to propagate:
        return false;
    }

    /**
     * Switching methods wipes the session's code, name, PIN and both tokens, so nothing from the
     * previous method carries over. It then rebuilds the form for the checked radio and reloads
     * the now-cleared credentials into the fields.
     */
    public void onLoginMethodChanged(View view) {
        hideKeyboard();
        // Clear all fields
        AppSession.getInstance().setPatronCode(null);
        AppSession.getInstance().setPatronName(null);
        AppSession.getInstance().setPatronPin(null);
        AppSession.getInstance().setAccessToken(null);
        AppSession.getInstance().setRefreshToken(null);

        boolean useNetId = loginMethodGroup.getCheckedRadioButtonId() == R.id.netIdRadio;
        AppSession.getInstance().setUseLoginProvider(useNetId);

        updateFieldState();
        updateLoginButtonState();
        applyLabels();
        loadSavedCredentials();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after onCreate and again on returning from the SSO screen or the scanner, so the
        // fields show what the session now holds.
        loadSavedCredentials();
    }

    public void onScanButton(View view) {
        // In SSO mode the button opens the SSO screen. Otherwise it starts the scanner with the
        // patron-code pattern, template, config and scan-only flag. The barcode comes back through
        // onActivityResult under request code 0.
        if(AppSession.getInstance().isSsoEnabled()) {
            openSsoScreen();
        } else {
            Intent scanner = new Intent(this, ScannerActivity.class);
            scanner.putExtra("ca.caltedor.meescan.scanner.pattern", AppSession.getInstance().getPatronCodePattern());
            scanner.putExtra("ca.caltedor.meescan.scanner.template", AppSession.getInstance().getPatronCodeTemplate());
            scanner.putExtra("ca.caltedor.meescan.scanner.config", AppSession.getInstance().getPatronCodeScannerConfig());
            scanner.putExtra("ca.caltedor.meescan.scanner.scan_only", AppSession.getInstance().isPatronScanOnly());
            startActivityForResult(scanner, 0);
        }
    }

    /**
     * Dims the form, shows the spinner and disables the button so a second login cannot start
     * while one is pending; the callback undoes all three.
     */
    public void onStartButton(View view) {
        // Show a spinner:
        loginOverlay.setAlpha(0.2f);
        progressBar.setVisibility(View.VISIBLE);
        loginButton.setEnabled(false);

        // Outside SSO the typed values are copied into the session before the request; in SSO mode
        // the session's values are used unchanged.
        if(!AppSession.getInstance().isSsoEnabled()) {
            // Trim codes in case the barcodes contain spaces.
            AppSession.getInstance().setPatronCode(codeField.getText().toString().trim());

            if(AppSession.getInstance().isPinRequired()) {
                AppSession.getInstance().setPatronPin(pinField.getText().toString().trim());
            }
        }
        // The result may arrive after the activity is gone, which the destroyed flag covers before
        // any view is touched.
        AppSession.getInstance().confirmPatronHolds(context, new ScoredResultCallback() {
            @Override
            public void onResult(boolean success,
                                 String errorMessage,
                                 double amountOwing)
            {
                if(destroyed) {
                    // There's no activity to do anything with
                    return;
                }

                progressBar.setVisibility(View.INVISIBLE);
                loginOverlay.setAlpha(1);
                loginButton.setEnabled(true);

                // On success the next screen depends on the site: OperationSelectActivity when
                // returns are allowed, else the main screen.
                if(success) {
                    errorText.setVisibility(View.GONE);
                    if(AppSession.getInstance().allowsReturns()) {
                        Intent intent = new Intent(context, OperationSelectActivity.class);
                        startActivity(intent);
                    } else {
                        openMainScreen();
                    }
                } else {
                    errorText.setText(getString(R.string.login_failed, errorMessage));
                    errorText.setVisibility(View.VISIBLE);

                    // A failed login with a positive balance also opens the checkout dialog for
                    // that amount, after the error text is shown.
                    if(amountOwing > 0.0) {
                        new EcommerceLauncher().showCheckoutDialog(context, amountOwing);
                    }
                }
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // In SSO mode the code field acts as a button. Only the finger lift opens the SSO screen
        // and is consumed; the press and moves return false without focusing the field, so no
        // keyboard opens.
        if(view == codeField && AppSession.getInstance().isSsoEnabled()) {
            if(event.getAction() == MotionEvent.ACTION_UP) {
                openSsoScreen();
                return true;
            }
            return false;
        }

        // Touching any field focuses it and opens the keyboard; touching the background, overlay
        // or list closes it.
        if(view instanceof EditText) {
            focusField((EditText)view);
        } else {
            hideKeyboard();
        }

        // Allow the event to propagate:
        return false;
    }
}
