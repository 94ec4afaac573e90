/*
 * Checks the main screen's tabs for a branch with curbside pickup and for one without. The first
 * test sends a pickup request before starting. It then checks the tab count and titles, the
 * badges, the curbside timeline as the server's pickup status changes under polling, and that Back
 * opens the opening screen without animation. The second test checks the four-tab layout, the
 * checked-out count badge and its cap, and that Back starts nothing there.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.caltedor.meescan.standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private TabLayout tabs;

    /**
     * Reads a view inside tab i's custom view, so tabs must be assigned first.
     */
    private TextView tab(int i, int id) {
        return tabs.getTabAt(i).getCustomView().findViewById(id);
    }

    private float progress(MainActivity main) {
        return ((TimelineView) main.findViewById(R.id.timeline)).getProgress();
    }

    @Test
    public void curbsideBranchPagesBadgesPollingAndBack() throws Exception {
        String code = "21234000000037";
        ApiStandIn server = MainScreen.login("EAST", code, "4321");
        boolean[] sent = {false};
        AppSession.getInstance().newPickupRequest("c@d.e", "1", "Door 1", null, (ok, m) -> sent[0] = ok);
        TestSupport.waitFor(() -> sent[0]);
        MainActivity main = MainScreen.start();
        tabs = main.findViewById(R.id.tabBar);
        assertEquals(5, tabs.getTabCount());
        assertEquals(main.getString(R.string.tab_curbside), tab(1, R.id.tabText).getText().toString());
        assertEquals("MY ACCOUNT", tab(3, R.id.tabText).getText().toString());
        assertEquals(View.GONE, tab(0, R.id.badgeCountText).getVisibility());
        assertEquals(View.VISIBLE, tab(2, R.id.badgeCountText).getVisibility());

        MainScreen.page(main, 1);
        // The timeline shows progress once the curbside page is shown, and that tab's badge is
        // then visible.
        TestSupport.waitFor(() -> progress(main) > 0);
        assertEquals(View.VISIBLE, tab(1, R.id.badgeCountText).getVisibility());
        MainScreen.page(main, 2);
        // The server moves this patron's pickup to status 2. Twenty seconds of looper time let the
        // screen's polling run before the timeline is checked.
        server.setPickupStatus(code, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        boolean[] after = {false};
        AppSession.getInstance().fetchSessionTimestamp((ok, m) -> after[0] = true);
        TestSupport.waitFor(() -> after[0]);
        assertEquals(0, AppSession.getInstance().pickupStatus);
        MainScreen.page(main, 1);
        // Each check advances the looper 100 ms so queued updates can run until the timeline
        // settles at 2.25.
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return progress(main) == 2.25f;
        });

        main.onBackPressed();
        Intent opening = shadowOf(main).getNextStartedActivity();
        assertEquals(OpeningActivity.class.getName(), opening.getComponent().getClassName());
        assertTrue(opening.getBooleanExtra("ca.caltedor.meescan.opening.no_animation", false));
    }

    @Test
    public void branchWithoutCurbsideAndSessionItems() throws Exception {
        MainScreen.login("MAIN", "21234000000011", "1234");
        boolean[] out = {false};
        AppSession.getInstance().checkOutItem("31234000000013", (ok, m) -> out[0] = ok);
        TestSupport.waitFor(() -> out[0]);
        MainActivity main = MainScreen.start();
        tabs = main.findViewById(R.id.tabBar);
        // Without curbside at MAIN there are four tabs, and the account tab moves to index 2.
        assertEquals(4, tabs.getTabCount());
        assertEquals("MY ACCOUNT", tab(2, R.id.tabText).getText().toString());
        assertEquals(View.GONE, tab(1, R.id.badgeCountText).getVisibility());
        // Tab 0's badge shows the one checked-out item, and a count of 120 is shown as "+".
        assertEquals("1", tab(0, R.id.badgeCountText).getText().toString());
        main.onCountChanged(120);
        assertEquals("+", tab(0, R.id.badgeCountText).getText().toString());

        main.onBackPressed();
        // Back from this main screen starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
