package ca.caltedor.meescan;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.BooleanSupplier;

import ca.caltedor.meescan.standin.ApiStandIn;

/** Shared by the tests: the API stand-in on the manifest's address, and waiting for the app. */
final class TestSupport {
    private static ApiStandIn server;

    /** The stand-in, started once per test JVM (surefire forks one JVM per test class). */
    static synchronized ApiStandIn server() throws Exception {
        // One instance per JVM: a second start on 8443 would fail to bind the port. It is never
        // stopped and ends with the JVM.
        if (server == null)
            server = ApiStandIn.start(8443);
        return server;
    }

    /** Loads a library's profile through AppSession, as the app does at start. */
    static void loadLibrary(String code) throws Exception {
        server();
        AppSession.getInstance().setLibraryCode(code);
        // The callback is ignored and success is read from libraryLoaded, so a failed load shows
        // only as the 15 s timeout below.
        AppSession.getInstance().fetchLibraryProfile((ok, message, url) -> { });
        waitFor(() -> AppSession.getInstance().libraryLoaded);
    }

    /**
     * Runs the main looper until the condition holds. ApiRequest and the image tasks work on real
     * background threads, so their results reach the main thread only while this waits.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock time, not looper time, so a test that never meets its condition fails after
        // 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs the tasks due now without moving the looper clock, so delayed posts stay
            // pending.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the app");
            Thread.sleep(20);
        }
    }

    /**
     * A finger's tap on the middle of the view, given to its window as the screen gives it, once
     * the view is scrolled into sight as the user would.
     */
    static void tap(View view) {
        // Scrolls the parents first, so the location read next is where the view is actually
        // shown.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // For example, a 200 by 48 view at (40, 100) is tapped at (140, 124).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up share one time, so this is a tap rather than a long press.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Runs what the view posts on release, such as its click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TestSupport() {
    }
}
