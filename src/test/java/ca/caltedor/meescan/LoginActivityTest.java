/*
 * Drives LoginActivity for configured libraries and branches. open() clears the branch, sets the
 * library, fetches its profile and waits for it, then selects the branch and builds the activity.
 * submit() fills the fields, clicks login, waits for the attempt to settle and returns the next
 * started activity, or null. The tests cover the scanner hand-off, the holds notice shown before
 * moving on, the server's error text and payment dialog, and switching between NetID and barcode
 * sign-on.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity open(String library, String branch) throws Exception {
        TestSupport.server();
        AppSession s = AppSession.getInstance();
        s.selectBranch(null);
        s.setLibraryCode(library);
        String[] err = {null};
        // The callback records the success flag and first message, so a failed profile load shows
        // up as the assertion's message.
        s.fetchLibraryProfile((ok, a, b) -> err[0] = ok + " " + a);
        TestSupport.waitFor(() -> err[0] != null);
        assertTrue(err[0], s.libraryLoaded);
        s.selectBranch(branch);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static String text(LoginActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent submit(LoginActivity a, String code, String pin) throws Exception {
        if (code != null)
            ((EditText) a.findViewById(R.id.codeField)).setText(code);
        ((EditText) a.findViewById(R.id.pinField)).setText(pin);
        a.findViewById(R.id.loginButton).performClick();
        // An attempt has settled once the login button is enabled again or a dialog is showing.
        // The returned intent is null when login stayed on this screen or a dialog is waiting.
        TestSupport.waitFor(() -> a.findViewById(R.id.loginButton).isEnabled()
                || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void logsInWithHoldsWarningThenPicksOperationOrMain() throws Exception {
        LoginActivity a = open("DEMO", "MAIN");
        assertEquals("Library card number", text(a, R.id.codeTitle));
        assertEquals("PIN", text(a, R.id.pinTitle));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pinLayout).getVisibility());
        a.findViewById(R.id.scanButton).performClick();
        Intent scan = shadowOf(a).getNextStartedActivity();
        // The scan request carries the card-number pattern. The barcode returned with a trailing
        // space is stored trimmed.
        assertEquals("^(2\\d{13})$", scan.getStringExtra("ca.caltedor.meescan.scanner.pattern"));
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("ca.caltedor.meescan.barcode", "21234000000037 "));
        assertEquals("21234000000037", AppSession.getInstance().getPatronCodeOrEmpty());
        // Passing a null code keeps the scanned number in the field. The login succeeds but first
        // shows a holds notice, and the next screen starts only after its OK button.
        assertNull(submit(a, null, "4321"));
        AlertDialog holds = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You have holds waiting for you at the front desk.",
                ((TextView) holds.findViewById(android.R.id.message)).getText().toString());
        holds.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !holds.isShowing());
        Intent next = shadowOf(a).getNextStartedActivity();
        // After the holds notice this patron goes to OperationSelectActivity, while the EAST login
        // below goes straight to MainActivity.
        assertEquals(OperationSelectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Chloé Roy", AppSession.getInstance().getPatronName());

        LoginActivity east = open("DEMO", "EAST");
        next = submit(east, "21234000000011", "1234");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void failureShowsServerMessageAndOwingOffersPayment() throws Exception {
        LoginActivity a = open("DEMO", "MAIN");
        // A wrong PIN keeps the login screen open with the server's message and no dialog.
        assertNull(submit(a, "21234000000011", "9999"));
        assertEquals("Login failed: Invalid PIN (401)", text(a, R.id.loginError));
        assertNull(ShadowDialog.getLatestDialog());

        // A patron owing fees gets the same kind of error line, plus a dialog whose title states
        // the amount owed.
        assertNull(submit(a, "21234000000029", "5678"));
        assertEquals("Login failed: Fees of $12.50 must be paid before you can borrow (402)", text(a, R.id.loginError));
        Dialog pay = ShadowDialog.getLatestDialog();
        assertTrue(pay.isShowing());
        assertEquals("Amount owing: $12.50", ((TextView) pay.findViewById(R.id.alertTitle)).getText().toString());
    }

    @Test
    public void dualSignOnOffersLoginMethods() throws Exception {
        AppSession.getInstance().setPatronCode(null);
        LoginActivity a = open("TEST3", "NORTH");
        // At TEST3's NORTH branch both sign-on methods are offered, NetID is checked by default
        // and SSO is on.
        assertEquals(View.VISIBLE, a.findViewById(R.id.loginMethodGroup).getVisibility());
        assertTrue(((RadioButton) a.findViewById(R.id.netIdRadio)).isChecked());
        assertTrue(AppSession.getInstance().isSsoEnabled());
        EditText code = a.findViewById(R.id.codeField);
        assertEquals(a.getString(R.string.login_code_hint_sso), code.getHint().toString());

        // Choosing barcode turns SSO off, switches the field hint and hides the scan button.
        // Choosing NetID shows the button again, labelled for NetID.
        a.findViewById(R.id.barcodeRadio).performClick();
        assertFalse(AppSession.getInstance().isSsoEnabled());
        assertEquals(a.getString(R.string.login_code_hint_manual), code.getHint().toString());
        assertEquals(View.GONE, a.findViewById(R.id.scanButton).getVisibility());
        assertEquals(a.getString(R.string.scan_button), text(a, R.id.scanButtonLabel));
        a.findViewById(R.id.netIdRadio).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.scanButton).getVisibility());
        assertEquals(a.getString(R.string.login_method_netid), text(a, R.id.scanButtonLabel));
        a.findViewById(R.id.barcodeRadio).performClick();
        // With barcode sign-on and an empty PIN, login still reaches MainActivity.
        Intent next = submit(a, "21234000000011", "");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
