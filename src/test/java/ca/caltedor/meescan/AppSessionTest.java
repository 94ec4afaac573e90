/*
 * Tests of the shared AppSession: how error codes become messages, how settings, printers and
 * texts follow the selected branch and the default locale, when a patron needs a PIN or a login
 * provider to be ready, and how a return session notifies its listener. The same instance serves
 * every test, so each load() clears the branch before loading a library.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSessionTest {
    private final AppSession s = AppSession.getInstance();

    private void load(String library) throws Exception {
        // Clears the previous test's branch so the new library starts without one selected.
        s.selectBranch(null);
        TestSupport.loadLibrary(library);
    }

    @Test
    public void errorMessagesByCode() {
        // Code -2 gets a generic message with the code and ignores the server text; code 0 gets
        // the unreachable text without a code; 500 with no text gets that text plus "(500)";
        // otherwise the server text is followed by the code.
        assertEquals("Something went wrong. Please try again. (-2)", s.errorMessage(-2, "ignored"));
        assertEquals("The server could not be reached. Please try again.", s.errorMessage(0, null));
        assertEquals("The server could not be reached. Please try again. (500)", s.errorMessage(500, null));
        assertEquals("Invalid PIN (401)", s.errorMessage(401, "Invalid PIN"));
    }

    @Test
    public void settingsAndTextsFollowBranchAndLanguage() throws Exception {
        load("DEMO");
        s.selectBranch("MAIN");
        assertEquals(1, s.getIntSetting("display_due_time", 0));
        assertEquals("1", s.getSetting("display_due_time"));
        assertTrue(s.allowsReturns());
        assertEquals(2, s.getPrinters().size());
        assertEquals("Kiosk 2", s.getPrinterName("00:11:22:33:44:66"));
        s.selectBranch("EAST");
        // EAST has no display_due_time, so the int lookup falls back to the given default 0 and
        // the string lookup gives null.
        assertEquals(0, s.getIntSetting("display_due_time", 0));
        assertNull(s.getSetting("display_due_time"));
        assertEquals(1, s.getIntSetting("curbside_pickup_ask_patrons_to_checkout", 0));
        assertEquals("https://library.example.org/", s.getLibraryWebUrl());
        assertFalse(s.allowsReturns());
        assertFalse(s.isOffsite());
        s.selectBranch("OFFSITE");
        assertTrue(s.isOffsite());

        // The default locale is global; it is restored in the finally block so later tests do not
        // run in French.
        Locale locale = Locale.getDefault();
        try {
            assertEquals("PIN", s.getText("login_pin_title"));
            Locale.setDefault(Locale.CANADA_FRENCH);
            assertEquals("NIP", s.getText("login_pin_title"));
            // Under French this key yields null.
            assertNull(s.getText("login_sso_title"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void signOnAndPinRules() throws Exception {
        load("DEMO");
        s.selectBranch("MAIN");
        s.setPatronCode("21234000000011");
        s.setPatronPin(null);
        assertTrue(s.isPinRequired());
        assertFalse(s.isSsoEnabled());
        assertFalse(s.isSsoDualMode());
        assertFalse(s.isPatronReady());
        s.setPatronPin("1234");
        assertTrue(s.isPatronReady());

        load("TEST3");
        s.selectBranch("NORTH");
        s.setPatronPin(null);
        // In dual mode the patron's choice decides: without the provider sign-on is off, with it
        // no PIN is needed and the patron is ready without one.
        assertTrue(s.isSsoDualMode());
        s.setUseLoginProvider(false);
        assertFalse(s.isSsoEnabled());
        s.setUseLoginProvider(true);
        assertTrue(s.isSsoEnabled());
        assertFalse(s.isPinRequired());
        assertTrue(s.isPatronReady());
    }

    @Test
    public void returnSessionSwapsCounts() throws Exception {
        load("DEMO");
        s.selectBranch("MAIN");
        s.setPatronCode("21234000000011");
        s.setPatronPin("1234");
        boolean[] done = {false};
        // Fetching patron info first gives the session a signed-in patron before items are
        // handled.
        s.fetchPatronInfo((ok, m, owing) -> done[0] = ok);
        TestSupport.waitFor(() -> done[0]);

        int[] fired = {0};
        s.sessionListener = () -> fired[0]++;
        s.itemReturn = true;
        done[0] = false;
        s.checkOutItem("31234000000062", (ok, m) -> done[0] = ok);
        // Waits for both the checkout callback and exactly one listener call.
        TestSupport.waitFor(() -> done[0] && fired[0] == 1);
        assertTrue(s.itemReturn);
        assertEquals(1, s.sessionItems.countFor(LibraryItem.Disposition.PENDING));

        // Two timestamp fetches with nothing changed leave the listener count at 1.
        for (int i = 0; i < 2; i++) {
            done[0] = false;
            s.fetchSessionTimestamp((ok, m) -> done[0] = ok);
            TestSupport.waitFor(() -> done[0]);
        }
        assertEquals(1, fired[0]);
    }
}
