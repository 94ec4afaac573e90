/*
 * Checks the web page tab with Robolectric's shadow WebView. Each test logs in, adds settings to
 * the selected branch's parameters and starts MainActivity. It then reads the URL the tab loaded
 * and, after firing onPageFinished by hand, the JavaScript it evaluated, plus pull-to-refresh and
 * back-press handling.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPageFragmentTest {
    private WebView web;

    private ShadowWebView open(String branch, String code, String pin, int tab, String... settings) throws Exception {
        MainScreen.login(branch, code, pin);
        JSONObject p = AppSession.getInstance().findSelectedBranch().branchParameters;
        // Settings are name, value pairs, so an odd count reads past the end and throws.
        for (int i = 0; i < settings.length; i += 2)
            p.put(settings[i], settings[i + 1]);
        // The parameters are changed before MainActivity starts, so the tab's first load already
        // uses them.
        MainActivity main = MainScreen.start();
        web = ((WebPageFragment) MainScreen.page(main, tab)).getView().findViewById(R.id.mywebview);
        return shadowOf(web);
    }

    @Test
    public void myLibraryPageLoadsFillsReloadsAndGoesBack() throws Exception {
        ShadowWebView page = open("MAIN", "21234000000011", "1234", 2,
                "my_library_autofill_url_pattern", "https://library\\.example\\.org/account.*",
                "my_library_autofill_patron_code_selector", "#card");
        String url = page.getLastLoadedUrl();
        assertEquals("https://library.example.org/account?card=21234000000011", url);
        // The shadow WebView loads nothing, so the page-finished callback is fired by hand; the
        // URL matches the autofill pattern, so the fill script runs.
        page.getWebViewClient().onPageFinished(web, url);
        String js = page.getLastEvaluatedJavascript();
        assertTrue(js, js.contains("querySelectorAll(\"#card\")") && js.contains("f[i].value=\"21234000000011\""));

        MainScreen.pull(((MainActivity) web.getContext()).findViewById(R.id.swiperefresh));
        assertEquals(1, page.getReloadInvocations());

        MainActivity main = (MainActivity) web.getContext();
        // With history, back goes back in the page; without it, the go-back count stays 1 and no
        // activity is started.
        page.setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        page.setCanGoBack(false);
        main.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void placeholdersAreEncodedAndScriptValuesEscaped() throws Exception {
        ShadowWebView page = open("EAST", "21234000000037", "4321", 3,
                "my_library_url", "https://x.org/?n=<patron_name>&e=<patron_email>&c=<patron_code>&p=<patron_pin>",
                "my_library_autofill_url_pattern", "https://x\\.org/.*",
                "my_library_autofill_pin_selector", "input[name=\"p\\in\"]");
        String url = page.getLastLoadedUrl();
        // The name is UTF-8 percent-encoded with a space as %20, and the empty email leaves e
        // empty.
        assertEquals("https://x.org/?n=Chlo%C3%A9%20Roy&e=&c=21234000000037&p=4321", url);
        // A page outside the autofill pattern gets no script.
        page.getWebViewClient().onPageFinished(web, "https://other.org/?n=x");
        assertNull(page.getLastEvaluatedJavascript());
        page.getWebViewClient().onPageFinished(web, url);
        String js = page.getLastEvaluatedJavascript();
        // The quotes and backslash of the selector are escaped for a JavaScript string literal.
        assertTrue(js, js.contains("querySelectorAll(\"input[name=\\\"p\\\\in\\\"]\")") && js.contains("f[i].value=\"4321\""));
    }
}
