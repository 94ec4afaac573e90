/*
 * Robolectric tests of the checkout list in MainActivity for a patron signed in at DEMO's MAIN
 * branch. Scans are fed back as scanner results; items move from pending to checked out when the
 * server marks them deactivated, through timed polling or a pull to refresh. The finish button
 * asks about receipts, then opens the rating screen; once the patron declines receipts, later
 * finishes skip the question.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import ca.caltedor.meescan.LibraryItem.Disposition;

@RunWith(RobolectricTestRunner.class)
public class CheckoutListFragmentTest {
    private AppSession s;
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        TestSupport.server();
        s = AppSession.getInstance();
        s.setLibraryCode("DEMO");
        // One flag per request, the library profile and the patron info, each awaited before the
        // next step.
        boolean[] done = {false, false};
        s.fetchLibraryProfile((ok, msg, url) -> done[0] = ok);
        TestSupport.waitFor(() -> done[0]);
        s.selectBranch("MAIN");
        s.setPatronCode("21234000000011");
        s.setPatronPin("1234");
        s.fetchPatronInfo((ok, msg, owing) -> done[1] = ok);
        TestSupport.waitFor(() -> done[1]);
        // The activity is built only after the patron is loaded, so it opens on a signed-in
        // session.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the scan button and answers the scanner with a code; returns the scanner's intent. */
    private Intent scan(String code, boolean multi) throws Exception {
        main.findViewById(R.id.codeFab).performClick();
        Intent scanner = shadowOf(main).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), scanner.getComponent().getClassName());
        // Answers the scanner as it would: the barcode plus whether multi-scan mode is on.
        shadowOf(main).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("ca.caltedor.meescan.barcode", code).putExtra("ca.caltedor.meescan.multi_scan", multi));
        // Stops waiting once the code is in the session or a dialog appeared instead.
        TestSupport.waitFor(() -> !s.sessionItems.isCodeUnused(code) || ShadowDialog.getLatestDialog() != null);
        return scanner;
    }

    private String code(Disposition d, int i) {
        LibraryItem item = s.sessionItems.getItem(d, i);
        // Null when the disposition has no item at that position.
        return item == null ? null : item.code;
    }

    private View byText(Activity a, int text) {
        ArrayList<View> views = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(views, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Throws if no view shows the text.
        return views.get(0);
    }

    @Test
    public void checksOutScannedItemsAndRefreshes() throws Exception {
        Intent scanner = scan("31234000000013", false);
        // The pattern accepts a 3 followed by 13 digits, 14 characters as in 31234000000013.
        assertEquals("^(3\\d{13})$", scanner.getStringExtra("ca.caltedor.meescan.scanner.pattern"));
        assertEquals("CODABAR CODE128", scanner.getStringExtra("ca.caltedor.meescan.scanner.config"));
        scan("31234000000021", true);
        Intent again = shadowOf(main).getNextStartedActivity();
        // In multi-scan mode the scanner is opened again, told the last barcode read.
        assertTrue(again.getBooleanExtra("ca.caltedor.meescan.scanner.multi_scan", false));
        assertEquals("31234000000021", again.getStringExtra("ca.caltedor.meescan.scanner.last_scan_barcode"));
        assertEquals(2, s.sessionItems.countFor(Disposition.PENDING));
        assertFalse(s.sessionItems.isCodeUnused("31234000000013") || s.sessionItems.isCodeUnused("31234000000021"));
        ListView list = main.findViewById(R.id.fragment_checkoutlist_listView);
        // The list has more rows than items: two pending items give 4 rows.
        assertEquals(4, list.getAdapter().getCount());

        TestSupport.server().setItemDeactivated("31234000000013", true);
        // Advances the clock 5 seconds so the timed refresh runs and sees the deactivated item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestSupport.waitFor(() -> s.sessionItems.countFor(Disposition.CHECKED_OUT) == 1);
        assertEquals("31234000000013", code(Disposition.CHECKED_OUT, 0));
        assertEquals("31234000000021", code(Disposition.PENDING, 0));
        assertEquals(1, s.sessionItems.countFor(Disposition.PENDING));
        assertEquals(5, list.getAdapter().getCount());
        // Each of the five rows has a view type equal to its position.
        for (int i = 0; i < 5; i++)
            assertEquals(i, list.getAdapter().getItemViewType(i));
        // Row 3 holds no item; row 4 is the checked-out item.
        assertNull(list.getAdapter().getItem(3));
        assertEquals("31234000000013", ((LibraryItem) list.getAdapter().getItem(4)).code);

        // A long press on row 1, the pending item, asks to remove it; confirming does so.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> s.sessionItems.countFor(Disposition.PENDING) == 0);
        boolean[] fetched = {false};
        s.fetchSessionItems((ok, msg) -> fetched[0] = ok);
        TestSupport.waitFor(() -> fetched[0]);
        // After removal and a refetch the code can be scanned again.
        assertTrue(s.sessionItems.isCodeUnused("31234000000021"));
        assertEquals("31234000000013", code(Disposition.CHECKED_OUT, 0));

        scan("31234000000021", false);
        TestSupport.waitFor(() -> list.getCount() == 5);
        View finishBanner = main.findViewById(R.id.reminder_banner);
        // The finish reminder stays hidden while an item is still pending.
        assertNotEquals(View.VISIBLE, finishBanner.getVisibility());
        TestSupport.server().setItemDeactivated("31234000000021", true);
        SwipeRefreshLayout pull = main.findViewById(R.id.pullToRefresh);
        // The layout is put in the refreshing state first; the wait below ends when the refresh
        // turns it off.
        pull.setRefreshing(true);
        MainScreen.pull(pull);
        TestSupport.waitFor(() -> !pull.isRefreshing());
        assertEquals(2, s.sessionItems.countFor(Disposition.CHECKED_OUT));
        // With every item checked out the reminder banner shows.
        assertEquals(View.VISIBLE, finishBanner.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fragment_checkoutlist_progressbar).getVisibility());
    }

    /**
     * Taps Finish (by touch while the banner shows it), answers the receipts dialog with a button
     * (0: no dialog expected), waits for the rating screen.
     */
    private Intent finish(int button, boolean touch) throws Exception {
        // Kept so that, when no dialog is expected, the latest dialog can be checked to be
        // unchanged.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        if (touch)
            TestSupport.tap(byText(main, R.string.button_finish));
        else
            byText(main, R.string.button_finish).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (button == 0)
            assertSame(before, dialog);
        else {
            assertEquals(main.getString(R.string.text_printmessage_title), ((android.widget.TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            dialog.getButton(button).performClick();
        }
        // Waits until the rating screen has been started.
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RatingActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void finishAsksForReceiptThenRates() throws Exception {
        scan("31234000000047", false);
        finish(DialogInterface.BUTTON_POSITIVE, true);
        // After finishing, the session holds no items.
        assertEquals(0, s.sessionItems.count());
        finish(DialogInterface.BUTTON_NEUTRAL, false);
        finish(DialogInterface.BUTTON_NEGATIVE, false);
        // The negative answer stores dontPrintReceipts, so the next finish asks nothing.
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(main).getBoolean("dontPrintReceipts", false));
        finish(0, false);
    }
}
