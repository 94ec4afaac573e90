/*
 * Robolectric tests of the curbside pickup page, page 1 of MainActivity at the EAST branch. The
 * first test fills and sends the request form, follows the server's status through the timeline
 * with a simulated GPS fix, rides out one failed poll and checks out. The second starts from a
 * request already sent, shows a cancellation message, then cancels a new request from the page.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ca.caltedor.meescan.standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class CurbsidePickupFragmentTest {
    private View v;

    /** Waits while the clock runs on: animations, the poll timer and requests. */
    private static void until(BooleanSupplier c) throws Exception {
        // Each check first advances the main looper clock by 100 ms, so poll timers, animations
        // and posted replies can run; without it, timed polling would never fire.
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return c.getAsBoolean();
        });
    }

    private boolean shown(int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private float progress() {
        return ((TimelineView) v.findViewById(R.id.timeline)).getProgress();
    }

    private void confirm(int button) throws Exception {
        // Taps the button, then accepts the confirmation dialog it opens.
        v.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void pickupRequestTimelineLocationAndCheckout() throws Exception {
        String code = "21234000000037";
        ApiStandIn server = MainScreen.login("EAST", code, "4321");
        Application app = RuntimeEnvironment.getApplication();
        // With fine location granted and a fix simulated now, the page has coordinates to send
        // with the pickup.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5143);
        fix.setLongitude(-73.5611);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        MainActivity main = MainScreen.start();
        v = ((CurbsidePickupFragment) MainScreen.page(main, 1)).getView();
        until(() -> shown(R.id.home));

        v.findViewById(R.id.startButton).performClick();
        until(() -> shown(R.id.form) && !shown(R.id.home));
        // The phone field comes prefilled for this patron.
        assertEquals("514-555-0137", ((TextView) v.findViewById(R.id.phoneInput)).getText().toString());
        // Submit stays disabled until a location description is entered.
        assertFalse(v.findViewById(R.id.submitButton).isEnabled());
        ((EditText) v.findViewById(R.id.locationInput)).setText("Blue car, spot 4");
        v.findViewById(R.id.submitButton).performClick();
        // A sent request shows the result view at timeline progress 0.25.
        until(() -> shown(R.id.result) && progress() == 0.25f);
        JsonObject pickup = server.getPickup(code);
        assertEquals("Blue car, spot 4", pickup.get("instructions").getAsString());
        assertEquals("2", pickup.get("number_of_items").getAsString());
        // No email was entered, so none is sent.
        assertFalse(pickup.has("email"));
        assertTrue(shown(R.id.cancelButton));

        // Each status step on the server moves the timeline by one: status 1 gives 1.25, status 2
        // gives 2.25.
        server.setPickupStatus(code, 1);
        until(() -> progress() == 1.25f);
        // The location sent with the pickup is the simulated fix.
        assertEquals(45.5143, server.getPickup(code).get("latitude").getAsDouble(), 1e-9);
        // One poll that fails (no server at the address) leaves the pickup on screen and polls on.
        Field api = AppSession.class.getDeclaredField("baseUrl");
        api.setAccessible(true);
        Object address = api.get(AppSession.getInstance());
        // The private address is swapped by reflection for one where nothing listens, so the next
        // poll fails and sets pickupStatus to -1; the page keeps the pickup and keeps polling.
        api.set(AppSession.getInstance(), "https://localhost:1");
        until(() -> AppSession.getInstance().pickupStatus == -1);
        api.set(AppSession.getInstance(), address);
        server.setPickupStatus(code, 2);
        until(() -> progress() == 2.25f);
        assertTrue(shown(R.id.checkoutButton));

        confirm(R.id.checkoutButton);
        // Checkout ends the pickup on the server, shows a dialog and returns the pager to page 0.
        until(() -> server.getPickup(code) == null && ShadowDialog.getLatestDialog().isShowing()
                && ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem() == 0);
        assertEquals(3, AppSession.getInstance().pickupStatus);
    }

    @Test
    public void cancelledPickupShowsMessageThenCloses() throws Exception {
        String code = "21234000000011";
        ApiStandIn server = MainScreen.login("EAST", code, "1234");
        boolean[] sent = {false};
        // The request is created before the screen starts, so the page opens directly on the
        // result view.
        AppSession.getInstance().newPickupRequest("a@b.c", "1", "Door 2", null, (ok, m) -> sent[0] = ok);
        TestSupport.waitFor(() -> sent[0]);
        MainActivity main = MainScreen.start();
        v = ((CurbsidePickupFragment) MainScreen.page(main, 1)).getView();
        until(() -> shown(R.id.result) && shown(R.id.cancelButton));

        // Status 4 with a reason shows that reason and the items-here button, and hides cancel.
        server.setPickupStatus(code, 4, "No staff today");
        until(() -> shown(R.id.itemsHereButton));
        assertEquals("No staff today", ((TextView) v.findViewById(R.id.statusDetail)).getText().toString());
        assertFalse(shown(R.id.cancelButton));
        v.findViewById(R.id.itemsHereButton).performClick();
        // Acknowledging ends the pickup on the server and resets the timeline to 0.
        until(() -> server.getPickup(code) == null && progress() == 0);

        AppSession.getInstance().newPickupRequest("a@b.c", "1", "Door 2", null, (ok, m) -> sent[0] = ok);
        // Leaving page 1 and coming back makes it show the new request.
        MainScreen.page(main, 0);
        MainScreen.page(main, 1);
        until(() -> shown(R.id.cancelButton));
        confirm(R.id.cancelButton);
        until(() -> server.getPickup(code) == null && shown(R.id.home));
        // After cancelling, the status is 4 and the tab's badge is hidden.
        assertEquals(4, AppSession.getInstance().pickupStatus);
        TabLayout tabs = main.findViewById(R.id.tabBar);
        assertEquals(View.INVISIBLE, tabs.getTabAt(1).getCustomView().findViewById(R.id.badgeCountText).getVisibility());
    }
}
