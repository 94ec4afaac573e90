package ca.caltedor.meescan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

import ca.caltedor.meescan.standin.ApiStandIn;

/** Logs a DEMO patron in through AppSession, as LoginActivity does, and opens MainActivity's pages. */
final class MainScreen {
    static ApiStandIn login(String branch, String code, String pin) throws Exception {
        ApiStandIn server = TestSupport.server();
        AppSession s = AppSession.getInstance();
        s.setLibraryCode("DEMO");
        // Arrays, because the lambdas can only capture effectively final locals; index 0 is for
        // the library profile, index 1 for the patron.
        boolean[] done = {false, false};
        String[] msg = {null, null};
        s.fetchLibraryProfile((ok, a, b) -> { done[0] = true; msg[0] = ok + " " + a; });
        TestSupport.waitFor(() -> done[0]);
        // Each fetch is awaited before the next step, so the patron fetch runs with the profile
        // loaded and the branch, code and pin already set.
        s.selectBranch(branch);
        s.setPatronCode(code);
        s.setPatronPin(pin);
        s.fetchPatronInfo((ok, m, x) -> { done[1] = true; msg[1] = ok + " " + m; });
        TestSupport.waitFor(() -> done[1]);
        // The message carries both callback results, so a failure shows which fetch went wrong.
        if (!s.patronLoaded)
            throw new AssertionError("login failed: " + msg[0] + " / " + msg[1]);
        return server;
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Shows page i and selects its tab, as a tap on the tab does, but without the slide, whose
     * frames this host doesn't draw; returns the page.
     */
    @SuppressWarnings("unchecked")
    static <T> T page(MainActivity main, int i) {
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(i, false);
        // Runs the posted fragment work so the page exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // This is the tag a fragment pager adapter gives its pages. It is null if the page was
        // never made.
        return (T) main.getFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + i);
    }

    /** A pull on the layout: calls the listener the page gave it. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // The listener has no getter, so it is read from the library's private field; renaming
        // that field breaks this.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private MainScreen() {
    }
}
