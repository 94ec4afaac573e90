/*
 * Runs the activation screen, where the user types or scans a library code. Pressing activate
 * stores the trimmed code in AppSession and fetches the library profile. Success finishes with
 * RESULT_OK. Failure clears the stored code and shows either an inline error or a dialog that
 * opens a returned URL. Touch and editor listeners move the cursor and soft keyboard between the
 * code field and the rest of the screen.
 */
package ca.caltedor.meescan;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class ActivateActivity extends AppCompatActivity implements TextView.OnEditorActionListener, View.OnTouchListener {

    /**
     * The activity itself, kept so anonymous callbacks can build dialogs with it.
     */
    private final Context context = this;
    private View formView;
    private ProgressBar progressBar;
    private TextView errorText;
    private EditText codeInput;
    private Button activateButton;
    /**
     * The input that currently shows a cursor and keyboard, or null when none does.
     */
    private EditText focusedInput = null;
    /**
     * Set in onDestroy and checked by the fetch callback, so a late response does not touch views
     * or finish a destroyed activity.
     */
    private boolean destroyed = false;

    /**
     * Does nothing when no input is focused. Otherwise it hides the cursor and keyboard, clears
     * focus and forgets the input.
     */
    private void clearInputFocus() {
        if (focusedInput != null) {
            focusedInput.setCursorVisible(false);

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedInput.getWindowToken(), 0);
            focusedInput.clearFocus();
            focusedInput = null;
        }
    }

    /**
     * Hides the previous input's cursor before switching, then shows the cursor and keyboard for
     * the new input.
     */
    private void focusInput(EditText input) {
        if (focusedInput != null) {
            focusedInput.setCursorVisible(false);
        }

        focusedInput = input;
        focusedInput.setCursorVisible(true);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(focusedInput, 0);
    }

    /**
     * The button is enabled only when the trimmed text is non-empty; for example, "  " leaves it
     * disabled.
     */
    private void updateButtonState() {
        String code = codeInput.getText().toString().trim();
        activateButton.setEnabled(!code.isEmpty());
    }

    /**
     * The form is dimmed and the button disabled while the request runs, so the button cannot be
     * pressed again before the result arrives.
     */
    public void onActivateButton(View view) {
        formView.setAlpha(0.2f);
        progressBar.setVisibility(View.VISIBLE);
        activateButton.setEnabled(false);

        AppSession.getInstance().setLibraryCode(codeInput.getText().toString().trim());
        AppSession.getInstance().fetchLibraryProfile(new StringPairCallback() {
            @Override
            public void onResult(boolean success, String message, String url) {
                if (destroyed) {
                    return;
                }

                progressBar.setVisibility(View.INVISIBLE);

                if (success) {
                    errorText.setVisibility(View.GONE);

                    setResult(Activity.RESULT_OK);
                    finish();

                } else {
                    // A failed activation does not leave the rejected code stored in the session.
                    AppSession.getInstance().setLibraryCode(null);
                    formView.setAlpha(1.0f);

                    // Without a URL the user can correct the code and retry, so the button is
                    // re-enabled. With a URL the dialog is shown instead, and both of its exits
                    // finish the activity.
                    if (url == null) {
                        errorText.setText(message);
                        errorText.setVisibility(View.VISIBLE);
                        activateButton.setEnabled(true);

                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(message);
                        // Cancelling the dialog, for example with back, closes this screen without
                        // opening the URL.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();

                                finish();
                            }
                        });

                        builder.setTitle(getString(R.string.activation_activation_required_title));
                        builder.setPositiveButton(getString(R.string.activation_activation_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                                // The returned URL opens in an external viewer before this screen
                                // finishes.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(browserIntent);

                                finish();
                            }
                        });
                        builder.show();
                    }
                }
            }
        });
    }

    /**
     * The request code is not checked. Any OK result is expected to carry the barcode extra in a
     * non-null intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            String code = data.getStringExtra("ca.caltedor.meescan.barcode");
            clearInputFocus();
            // Setting the text fires onTextChanged, which updates the button state.
            codeInput.setText(code);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate);

        activateButton = findViewById(R.id.active_button);
        formView = findViewById(R.id.form);
        progressBar = findViewById(R.id.progress);
        errorText = findViewById(R.id.errorText);

        codeInput = findViewById(R.id.activationCode);
        // Prefilled with the stored code, or with empty text when none is stored.
        codeInput.setText(AppSession.getInstance().getLibraryCodeOrEmpty());
        codeInput.setOnTouchListener(this);
        codeInput.setOnEditorActionListener(this);
        codeInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtonState();
            }
        });

        // Touches on these containers reach onTouch, which clears input focus and hides the
        // keyboard.
        findViewById(R.id.spacer).setOnTouchListener(this);
        findViewById(R.id.form).setOnTouchListener(this);
        findViewById(R.id.linearLayout).setOnTouchListener(this);

        // Sets the first button state from the prefilled text, since setting it above happens
        // before the watcher is added.
        updateButtonState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        destroyed = true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Enter or the IME Done action closes the keyboard. Returning false lets the default
        // editor handling continue.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
            clearInputFocus();
        }
        return false;
    }

    public void onScanButton(View view) {
        Intent scannerIntent = new Intent(this, ScannerActivity.class);
        // Group 2 of the pattern, named by the template, is the code between "MS/" and the
        // trailing "/"; for example, "MS/ABC-12/" has group 2 "ABC-12". Request code 0 is not
        // checked in onActivityResult.
        scannerIntent.putExtra("ca.caltedor.meescan.scanner.pattern", "(^MS\\/)([A-Z0-9\\-]+)(\\/$)");
        scannerIntent.putExtra("ca.caltedor.meescan.scanner.template", "$2");
        scannerIntent.putExtra("ca.caltedor.meescan.scanner.config", "CODE39");
        scannerIntent.putExtra("ca.caltedor.meescan.scanner.scan_only", true);
        startActivityForResult(scannerIntent, 0);
    }

    /**
     * Returning false lets the touched view still handle the event normally, so an EditText still
     * gets its tap.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v instanceof EditText) {
            focusInput((EditText) v);

        } else {
            clearInputFocus();
        }

        return false;
    }
}
