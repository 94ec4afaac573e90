/*
 * Walks a login through the SSO provider for the TEST3 library, branch NORTH, with the provider
 * turned on in AppSession. LoginActivity's scan button opens SSOActivity; a result reported while
 * the page is not the provider's is ignored, and one reported after the provider page has loaded
 * sets patron code and display code and finishes. Back in LoginActivity the code field shows the
 * display code and login opens MainActivity with the patron name from the server.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SSOActivityTest {
    @Test
    public void providerAnswerSetsPatronThenLogsIn() throws Exception {
        TestSupport.loadLibrary("TEST3");
        AppSession s = AppSession.getInstance();
        s.selectBranch("NORTH");
        s.setUseLoginProvider(true);

        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().findViewById(R.id.scanButton).performClick();
        Intent next = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(SSOActivity.class.getName(), next.getComponent().getClassName());

        SSOActivity sso = Robolectric.buildActivity(SSOActivity.class, next).setup().get();
        WebView web = sso.findViewById(R.id.webView);
        WebViewClient pages = shadowOf(web).getWebViewClient();
        // A page from another host: its result must leave the activity open and the patron code
        // empty.
        pages.onPageStarted(web, "https://elsewhere.example.org/", null);
        pages.onPageFinished(web, "https://elsewhere.example.org/");
        sso.onResult("{\"barcode\":\"21234000000011\"}");
        assertFalse(sso.isFinishing());
        assertEquals("", s.getPatronCodeOrEmpty());

        // Once the provider's own URL has started and finished loading, results are accepted.
        pages.onPageStarted(web, s.getSsoProvider(), null);
        pages.onPageFinished(web, s.getSsoProvider());
        sso.onResult("{\"barcode\":\"21234000000037\",\"name\":\"croy\"}");
        assertTrue(sso.isFinishing());
        assertEquals("21234000000037", s.getPatronCodeOrEmpty());
        assertEquals("croy", s.getPatronDisplayCode());

        // Pausing and resuming makes LoginActivity refill its field from the session.
        login.pause().resume();
        assertEquals("croy", ((EditText) login.get().findViewById(R.id.codeField)).getText().toString());
        login.get().findViewById(R.id.loginButton).performClick();
        TestSupport.waitFor(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Chloé Roy", s.getPatronName());
    }
}
