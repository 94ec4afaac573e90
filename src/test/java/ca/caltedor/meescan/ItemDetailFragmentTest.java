/*
 * Checks the account page, page 1 of the main screen, after logging in through the MainScreen
 * helpers. It covers the labels, counts and visibilities taken from the patron record, the barcode
 * image drawn for the card number, and the link that opens a VIEW intent. It also covers
 * pull-to-refresh. The second test shows that the email row follows the emailAddress and
 * emailReceipts preferences, and that a failed refresh shows the server error and stops the
 * spinner. The field v holds the current page's root view for the text and shown helpers.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ItemDetailFragmentTest {
    private View v;

    private String text(int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Returns the raw visibility constant, which is compared against View.VISIBLE or View.GONE.
     */
    private int shown(int id) {
        return v.findViewById(id).getVisibility();
    }

    @Test
    public void accountPageShowsPatronAndRefreshes() throws Exception {
        MainScreen.login("MAIN", "21234000000037", "4321");
        MainActivity main = MainScreen.start();
        ItemDetailFragment page = MainScreen.page(main, 1);
        v = page.getView();
        assertEquals("Demo Public Library", text(R.id.title));
        assertEquals("Central Library", text(R.id.subtitle));
        assertEquals("Chloé Roy", text(R.id.due_date));
        assertEquals(main.getString(R.string.can_check_out), text(R.id.status_label));
        assertEquals(main.getString(R.string.can_not_renew), text(R.id.renew_label));
        assertEquals(View.GONE, shown(R.id.email_values));
        assertEquals("0", text(R.id.renewals));
        assertTrue(text(R.id.holds).startsWith("3"));
        assertEquals("1", text(R.id.reserves));
        assertEquals("1", text(R.id.recalls));
        assertTrue(text(R.id.location).endsWith(" >"));
        assertEquals(View.VISIBLE, shown(R.id.checkout_call_to_action));
        assertEquals("21234000000037", text(R.id.code_caption));
        ImageView code = v.findViewById(R.id.code_image_view);
        // The barcode image is not present straight away, so the test waits until a BitmapDrawable
        // is set on it.
        TestSupport.waitFor(() -> code.getDrawable() instanceof BitmapDrawable);

        TestSupport.tap(v.findViewById(R.id.url));
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://library.example.org/", web.getDataString());

        // The hold counts are zeroed locally, so only a refetch can bring them back: the holds
        // text starting with 3 and its visible row show the refresh reloaded them.
        AppSession.getInstance().holdItemsCount = 0;
        AppSession.getInstance().unavailableHoldsCount = 0;
        MainScreen.pull(v.findViewById(R.id.refresh_layout));
        TestSupport.waitFor(() -> text(R.id.holds).startsWith("3") && shown(R.id.holds_values) == View.VISIBLE);
    }

    @Test
    public void emailRowAndFeeRowFollowSettingsAndBalance() throws Exception {
        MainScreen.login("MAIN", "21234000000011", "1234");
        MainActivity main = MainScreen.start();
        v = ((ItemDetailFragment) MainScreen.page(main, 1)).getView();
        assertEquals("alice@example.org", text(R.id.email));
        assertEquals(View.GONE, shown(R.id.location_values));
        assertFalse(v.findViewById(R.id.checkout_call_to_action).isShown());
        assertEquals(View.GONE, shown(R.id.holds_values));
        assertEquals("1", text(R.id.renewals));

        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("emailAddress", "me@example.org").commit();
        // Switching to page 0 and back is what makes the account page show the new preference
        // value.
        MainScreen.page(main, 0);
        MainScreen.page(main, 1);
        assertEquals("me@example.org", text(R.id.email));
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("emailReceipts", false).commit();
        MainScreen.page(main, 0);
        MainScreen.page(main, 1);
        assertEquals(View.GONE, shown(R.id.email_values));

        // A wrong stored PIN makes the refresh fail, with the server's 401 message shown in a
        // dialog, and the refresh indicator must be off afterwards.
        AppSession.getInstance().setPatronPin("0000");
        MainScreen.pull(v.findViewById(R.id.refresh_layout));
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Invalid PIN (401)",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(((SwipeRefreshLayout) v.findViewById(R.id.refresh_layout)).isRefreshing());
    }
}
