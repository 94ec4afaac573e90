package ca.caltedor.meescan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import ca.caltedor.meescan.standin.ApiStandIn;

/** Shared by the tests: the API stand-in on the manifest's address, and waiting for the app. */
final class TestSupport {
    private static ApiStandIn server;

    /** The stand-in, started once per test JVM (surefire forks one JVM per test class). */
    static synchronized ApiStandIn server() throws Exception {
        if (server == null)
            server = ApiStandIn.start(8443);
        return server;
    }

    /** Loads a library's profile through AppSession, as the app does at start. */
    static void loadLibrary(String code) throws Exception {
        server();
        AppSession.getInstance().setLibraryCode(code);
        AppSession.getInstance().fetchLibraryProfile((ok, message, url) -> { });
        waitFor(() -> AppSession.getInstance().libraryLoaded);
    }

    /**
     * Runs the main looper until the condition holds. ApiRequest and the image tasks work on real
     * background threads, so their results reach the main thread only while this waits.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the app");
            Thread.sleep(20);
        }
    }

    private TestSupport() {
    }
}
