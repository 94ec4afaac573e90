/*
 * Tests ProximityLocator's branch decision, which reaches a callback as an (onsite, branch) pair
 * captured in r, from live fixes, cached fixes and beacons, plus OpeningActivity's fallback when
 * no fix comes. start makes a new locator on a fresh activity with the given window and clears r.
 * fix feeds a location either through onLocationChanged or, for a cached one, through the private
 * evaluateLocation with true, then drains the main looper so posted results land. Coordinates are
 * judged against the branches of the library loaded by TestSupport.loadLibrary("DEMO").
 */
package ca.caltedor.meescan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ProximityLocatorTest {
    /**
     * Stays null until the callback fires; then holds {onsite, branch code or null}.
     */
    private Object[] r;
    private ProximityLocator locator;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
    }

    private void start(int window) {
        r = null;
        locator = new ProximityLocator();
        locator.start(Robolectric.buildActivity(Activity.class).setup().get(), window, (onsite, branch) -> r = new Object[] {onsite, branch});
    }

    private void fix(double lat, double lon, float acc, boolean cached) {
        Location l = GeoactivationScannerTest.fix(lat, lon, acc);
        if (cached)
            ReflectionHelpers.callInstanceMethod(locator, "evaluateLocation", ClassParameter.from(Location.class, l),
                    ClassParameter.from(boolean.class, true));
        else
            locator.onLocationChanged(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Live fixes until the ambiguity window has passed. */
    private void fixUntilDecided(double lat, double lon, float acc) throws Exception {
        // At most 200 live fixes 10 ms apart, about 2 s of real time, which the 300 window passed
        // by the tests must fit in; stops as soon as r is set.
        for (int i = 0; i < 200 && r == null; i++) {
            fix(lat, lon, acc, false);
            Thread.sleep(10);
        }
        assertNotNull(r);
    }

    @Test
    public void enforcedLocationWithoutAFixFallsBackToOffsite() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        // With permissions granted but no fix ever given, the branch text stays hidden until 61 s
        // of looper time pass, then shows the OFFSITE branch.
        AppSession.getInstance().setLibraryCode("TEST3");
        OpeningActivity a = Robolectric.buildActivity(OpeningActivity.class).setup().get();
        OpeningActivityTest.until(() -> AppSession.getInstance().libraryLoaded);
        TextView branch = a.findViewById(R.id.opening_branch_text);
        assertNotEquals(View.VISIBLE, branch.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Off site", branch.getText().toString());
        assertEquals("OFFSITE", AppSession.getInstance().findSelectedBranch().code);
    }

    @Test
    public void liveFixNearABranchSelectsIt() throws Exception {
        TestSupport.loadLibrary("DEMO");
        start(5000);
        // A 10 m fix close to MAIN decides at once, without waiting for the 5000 window.
        fix(45.5018, -73.5672, 10, false);
        assertArrayEquals(new Object[] {false, "MAIN"}, r);
    }

    @Test
    public void borderlineAndFarFixesWaitForTheWindow() throws Exception {
        TestSupport.loadLibrary("DEMO");
        start(300);
        fix(45.5030, -73.5673, 30, false);    // ~145 m from MAIN: borderline
        assertNull(r);
        // The same borderline fix settles on MAIN once the window has passed.
        fixUntilDecided(45.5030, -73.5673, 30);
        assertArrayEquals(new Object[] {false, "MAIN"}, r);
        start(300);
        // A 2000 m accuracy covers both branches and ends as {true, null}; a fix far from every
        // branch ends as {false, null}.
        fixUntilDecided(45.508, -73.564, 2000);    // between MAIN and EAST
        assertArrayEquals(new Object[] {true, null}, r);
        start(300);
        fixUntilDecided(45.6, -73.4, 10);
        assertArrayEquals(new Object[] {false, null}, r);
    }

    @Test
    public void cachedFixDecidesOnlyWithOneCandidate() throws Exception {
        TestSupport.loadLibrary("DEMO");
        start(60000);
        // A cached fix with two candidate branches decides nothing, while a cached one with only
        // MAIN in range decides at once, long before the 60000 window.
        fix(45.508, -73.564, 2000, true);
        assertNull(r);
        fix(45.5030, -73.5673, 30, true);
        assertArrayEquals(new Object[] {false, "MAIN"}, r);
    }

    @Test
    public void beaconOfTheLibraryPicksTheBranchByMajor() throws Exception {
        TestSupport.loadLibrary("DEMO");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        start(60000);
        // A foreign UUID and the library's UUID with major 7 are both ignored; major 2 picks EAST,
        // and the scan callbacks are removed after the decision.
        OpeningActivityTest.beacon("2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6", 2);
        OpeningActivityTest.beacon(AppSession.getInstance().beaconUuid, 7);
        assertNull(r);
        OpeningActivityTest.beacon(AppSession.getInstance().beaconUuid, 2);
        assertArrayEquals(new Object[] {false, "EAST"}, r);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }
}
