/*
 * Logs a patron in through MainScreen, opens MainActivity's settings page at index 3 and checks
 * the defaults of the receipt, focus, sound and haptics preferences. Changes made there must show
 * at once in AppSession: a new email goes into the print dialog shown by finish on page 0, and
 * turning receipts off with don't-print on makes the receipt email null and adds no print dialog.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** One method only: AppSession keeps the preferences of the application it first ran in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Counts every shown dialog with a print text view, not just the latest one.
     */
    private static long printDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.print_textView) != null).count();
    }

    @Test
    public void settingsTabHoldsThePreferencesTheAppReads() throws Exception {
        MainScreen.login("MAIN", "21234000000011", "1234");
        MainActivity main = MainScreen.start();
        PreferenceFragment page = MainScreen.page(main, 3);
        CheckBoxPreference receipts = (CheckBoxPreference) page.findPreference("emailReceipts");
        CheckBoxPreference dontPrint = (CheckBoxPreference) page.findPreference("dontPrintReceipts");
        assertTrue(receipts.isChecked());
        assertFalse(dontPrint.isChecked());
        assertFalse(((CheckBoxPreference) page.findPreference("focusAssist")).isChecked());
        assertTrue(((CheckBoxPreference) page.findPreference("useSounds")).isChecked());
        assertTrue(((CheckBoxPreference) page.findPreference("useHaptics")).isChecked());
        assertEquals("alice@example.org", AppSession.getInstance().getEmailForReceipt());

        ((EditTextPreference) page.findPreference("emailAddress")).setText("me@example.org");
        assertEquals("me@example.org", AppSession.getInstance().getEmailForReceipt());
        MainScreen.page(main, 0);
        main.onFinishClick(null);
        Dialog print = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) print.findViewById(R.id.print_textView)).getText().toString().contains("me@example.org"));
        print.dismiss();

        MainScreen.page(main, 3);
        dontPrint.setChecked(true);
        receipts.setChecked(false);
        assertNull(AppSession.getInstance().getEmailForReceipt());
        MainScreen.page(main, 0);
        main.onFinishClick(null);
        // Only the earlier print dialog is counted, so the second finish showed none.
        assertEquals(1, printDialogs());
    }
}
