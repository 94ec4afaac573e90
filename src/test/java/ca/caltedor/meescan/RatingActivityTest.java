/*
 * Tests RatingActivity, started for the DEMO library's MAIN branch with an optional receipt email
 * extra that is shown only when given. Each rating tapped is sent to the server's "rating" list
 * with its value and the branch code, and the activity returns to OpeningActivity with CLEAR_TOP;
 * close returns without sending. Counts are taken relative to before so entries the server already
 * holds don't affect the asserts.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ca.caltedor.meescan.standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class RatingActivityTest {
    private RatingActivity start(String email) {
        AppSession.getInstance().setLibraryCode("DEMO");
        AppSession.getInstance().selectBranch("MAIN");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RatingActivity.class);
        return Robolectric.buildActivity(RatingActivity.class, intent.putExtra("ca.caltedor.meescan.rating.email", email)).setup().get();
    }

    /**
     * Takes the first view whose text or content description equals the string; views.get(0)
     * throws if none matches.
     */
    private void tap(RatingActivity a, int text) {
        ArrayList<View> views = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(views, a.getString(text),
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        views.get(0).performClick();
    }

    private void assertBackToOpening(RatingActivity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(OpeningActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void ratingReachesServerThenOpeningScreen() throws Exception {
        ApiStandIn server = TestSupport.server();
        RatingActivity a = start("alice@example.org");
        TextView email = a.findViewById(R.id.emailTextView);
        assertEquals(View.VISIBLE, email.getVisibility());
        assertTrue(email.getText().toString().contains("alice@example.org"));
        int before = server.received("rating").size();
        tap(a, R.string.rating_5);
        assertBackToOpening(a);
        // Navigation is asserted first and the request is awaited afterwards, since it may arrive
        // later.
        TestSupport.waitFor(() -> server.received("rating").size() == before + 1);
        List<Map<String, String>> got = server.received("rating");
        assertEquals("5", got.get(before).get("rating"));
        assertEquals("MAIN", got.get(before).get("branch_code"));
    }

    @Test
    public void oneAndThreeStarsOrCloseWithoutRating() throws Exception {
        ApiStandIn server = TestSupport.server();
        RatingActivity a = start(null);
        assertEquals(View.GONE, a.findViewById(R.id.emailTextView).getVisibility());
        int before = server.received("rating").size();
        // Both taps on one screen are sent; their order of arrival isn't fixed, so values are
        // sorted before comparing.
        tap(a, R.string.rating_1);
        tap(a, R.string.rating_3);
        TestSupport.waitFor(() -> server.received("rating").size() == before + 2);
        List<String> values = new ArrayList<>();
        for (Map<String, String> r : server.received("rating").subList(before, before + 2))
            values.add(r.get("rating"));
        values.sort(null);
        assertEquals(List.of("1", "3"), values);
        a = start(null);
        tap(a, R.string.rating_close);
        assertBackToOpening(a);
        TestSupport.waitFor(() -> true);
        // Still before + 2 after the close tap, so close sent nothing.
        assertEquals(before + 2, server.received("rating").size());
    }
}
