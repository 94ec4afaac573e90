/*
 * Exercises location-based library activation by feeding Location fixes straight to a
 * GeoactivationScanner started with a given timeout. Each test then reads the granted flag that
 * the scanner's callback writes into a one-element array. A fix inside a service point's area sets
 * the session's library code and reports true. If no fix matches before the timeout, it reports
 * false. The service points come from the session after TestSupport.server() is set up and the
 * library code is cleared.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import servicepoint.ServicePoint;

@RunWith(RobolectricTestRunner.class)
public class GeoactivationScannerTest {
    /**
     * The array lets the callback lambda write a result: null means the callback has not run yet,
     * and each start() resets it.
     */
    private final Boolean[] result = new Boolean[1];
    private GeoactivationScanner scanner;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        AppSession.getInstance().setLibraryCode(null);
    }

    private void start(int timeout) throws Exception {
        result[0] = null;
        scanner = new GeoactivationScanner();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        scanner.start(activity, timeout, 500.0, granted -> result[0] = granted);
        // Fixes are fed only after the scanner's private handler field, read by reflection, has
        // been set by start.
        TestSupport.waitFor(() -> ReflectionHelpers.getField(scanner, "handler") != null);
    }

    static Location fix(double lat, double lon, float accuracy) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        return l;
    }

    @Test
    public void fixInServiceAreaActivatesItsLibrary() throws Exception {
        start(10000);
        assertEquals(2, AppSession.getInstance().servicePoints.size());
        scanner.onLocationChanged(fix(45.503, -73.566, 20));
        TestSupport.waitFor(() -> result[0] != null);
        assertTrue(result[0]);
        assertEquals("DEMO", AppSession.getInstance().getLibraryCodeOrEmpty());
    }

    @Test
    public void accuracyRadiusFarFixAndTimeout() throws Exception {
        start(10000);
        // Neither a fix near the first area with 500 m accuracy nor an accurate fix far from every
        // area activates a library.
        scanner.onLocationChanged(fix(45.5017, -73.5673, 500));
        scanner.onLocationChanged(fix(40.0, -70.0, 10));
        // Timeout trace: after 9900 ms of looper time the result is still null. Another 200 ms
        // passes the 10000 ms timeout, and the callback reports false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertNull(result[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(result[0]);
        assertFalse(AppSession.getInstance().hasLibraryCode());

        ServicePoint area = (ServicePoint) AppSession.getInstance().servicePoints.get(2);
        Location onEdge = fix(46.82, -71.2, 5);
        Location centre = fix(area.latitude, area.longitude, 0);
        double radius = area.radius;
        try {
            // With the radius 0.01 m below the centre-to-fix distance, the fix falls outside and
            // nothing is reported. With the radius set exactly to that distance the fix activates
            // TEST3, so a point on the edge counts as inside.
            area.radius = centre.distanceTo(onEdge) - 0.01;
            start(10000);
            scanner.onLocationChanged(onEdge);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(result[0]);
            area.radius = centre.distanceTo(onEdge);
            scanner.onLocationChanged(onEdge);
            TestSupport.waitFor(() -> result[0] != null);
            assertTrue(result[0]);
            assertEquals("TEST3", AppSession.getInstance().getLibraryCodeOrEmpty());
        } finally {
            area.radius = radius;
        }

        // With a 3000 ms timeout, a far fix ends in false, and the library code activated above
        // stays set.
        start(3000);
        scanner.onLocationChanged(fix(40.0, -70.0, 10));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(result[0]);
        assertEquals("TEST3", AppSession.getInstance().getLibraryCodeOrEmpty());
    }
}
