/*
 * Tests LoginHistory both through the screens and directly. The first test opens the history list
 * from the opening screen with pick() and checks its row kinds. Row 0 starts a new login, row 1
 * logs off the current patron after a confirmation, and later rows switch to a stored patron with
 * that patron's PIN. The second test builds separate instances through the private constructor. It
 * shows the list keeps at most ten entries, most recent first, and that a new instance reads back
 * what earlier ones stored.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginHistoryTest {
    private static HistoryEntry entry(String code, String name, String pin) {
        // Sets only the code, name and PIN; the other arguments are null or false.
        return new HistoryEntry(code, null, name, pin, false, null, null);
    }

    /**
     * Opens the login history from the opening screen and picks a row. As the system does, a
     * window that hides the opening screen stops it, and it restarts before it gets the result.
     */
    private static void pick(ActivityController<OpeningActivity> c, int row, String title) {
        OpeningActivity opening = c.get();
        opening.findViewById(R.id.opening_login_history_button).performClick();
        Intent open = shadowOf(opening).getNextStartedActivityForResult().intent;
        LoginHistoryActivity history = Robolectric.buildActivity(LoginHistoryActivity.class, open).setup().get();
        TypedArray window = history.obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
        // The history theme's windowIsTranslucent value decides whether the opening screen counts
        // as hidden.
        boolean hidden = !window.getBoolean(0, false);
        window.recycle();
        c.pause();
        if (hidden)
            c.stop();
        ListView list = history.findViewById(R.id.resultsList);
        TextView t = list.getAdapter().getView(row, null, list).findViewById(R.id.login_history_title);
        assertEquals(title, t.getText().toString());
        // Clicking a row must finish the history screen with RESULT_OK, and its result intent is
        // then delivered to the opening screen.
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        assertTrue(history.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
        if (hidden)
            c.restart();
        shadowOf(opening).receiveResult(open, Activity.RESULT_OK, shadowOf(history).getResultIntent());
        c.resume();
    }

    @Test
    public void switchesPatronAndLogsOff() throws Exception {
        AppSession s = AppSession.getInstance();
        LoginHistory.getInstance().add(entry("21234000000029", "Bob Tremblay", "5678"));
        LoginHistory.getInstance().add(entry("21234000000011", "Alice Martin", "1234"));
        // The current patron is the second entry added, so row 2 lists the other stored patron.
        s.setPatronCode("21234000000011");
        s.setPatronName("Alice Martin");
        TestSupport.server();
        // Granting these permissions lets the opening screen clear awaitingPermission, which
        // until() waits for along with the library load.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        s.setLibraryCode("DEMO");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), OpeningActivity.class)
                .putExtra("ca.caltedor.meescan.opening.no_animation", true);
        ActivityController<OpeningActivity> opening = Robolectric.buildActivity(OpeningActivity.class, start).setup();
        OpeningActivityTest.until(() -> s.libraryLoaded && !opening.get().awaitingPermission);

        pick(opening, 2, "Bob Tremblay");
        assertEquals("21234000000029", s.getPatronCodeOrEmpty());
        assertEquals("5678", s.getPatronPinOrEmpty());
        OpeningActivityTest.until(() -> s.libraryLoaded && !opening.get().awaitingPermission);
        s.selectBranch("MAIN");

        // Row 1's title names the current patron, so the name is set before the log-off pick.
        s.setPatronName("Bob Tremblay");
        pick(opening, 1, "Log off Bob Tremblay");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Log off Bob Tremblay?", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog clears the patron code, and one other entry remains in the
        // history.
        TestSupport.waitFor(() -> s.getPatronCodeOrEmpty().isEmpty());
        assertEquals(1, LoginHistory.getInstance().getOtherEntries().size());

        pick(opening, 0, "New login");
        // The new-login row makes the opening screen start LoginActivity.
        Intent login = shadowOf(opening.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    /**
     * The private constructor gives an instance separate from getInstance(). As the test shows, it
     * starts with the entries stored by earlier instances.
     */
    private static LoginHistory fresh() throws Exception {
        Constructor<LoginHistory> c = LoginHistory.class.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    private static List<String> codes(List<?> entries) {
        List<String> codes = new ArrayList<>();
        for (Object e : entries)
            codes.add(((HistoryEntry) e).patronCode);
        return codes;
    }

    @Test
    public void keepsTenMostRecentStoredAndReadBack() throws Exception {
        LoginHistory h = fresh();
        for (int i = 0; i < 12; i++)
            h.add(entry("c" + i, "n" + i, "p" + i));
        h.add(entry("c5", "n5", "p5"));
        List<String> expected = List.of("c5", "c11", "c10", "c9", "c8", "c7", "c6", "c4", "c3", "c2");
        assertEquals(expected, codes(h.entries));

        LoginHistory back = fresh();
        assertEquals(expected, codes(back.entries));
        assertEquals("p11", ((HistoryEntry) back.entries.get(1)).patronPin);
        // With c11 as the current patron, getOtherEntries leaves c11 out while keeping c5 first.
        AppSession.getInstance().setPatronCode("c11");
        assertEquals(expected.subList(0, 1), codes(back.getOtherEntries()).subList(0, 1));
        assertFalse(codes(back.getOtherEntries()).contains("c11"));
        // Removal is stored as well: a new instance sees only the nine entries after c5.
        back.remove("c5");
        assertEquals(expected.subList(1, 10), codes(fresh().entries));
    }
}
