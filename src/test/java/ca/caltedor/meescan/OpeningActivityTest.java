/*
 * Drives OpeningActivity under Robolectric against the server from TestSupport, covering app-link
 * patron data, beacon-based branch detection, a permission answer across recreation, the
 * no-library GPS path, the logo tap counter for test mode, and load-error dialogs. Each test sets
 * the library code on the AppSession singleton before the activity is built, then waits on visible
 * results through until. setUp grants camera, location and Bluetooth-scan permissions and reports
 * an enabled LE adapter, so the screen gets past its checks and can register a scan callback.
 * beacon, until and title are static so ProximityLocatorTest reuses them.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OpeningActivityTest {
    private OpeningActivity a;

    @Before
    public void setUp() throws Exception {
        // Called before each test only for its effect; the server it returns is not kept here.
        TestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        // With these granted no prompt is expected; the rotation test revokes camera itself to
        // force one.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The first test waits until an LE scan callback is registered, so the device must report
        // LE support and an enabled adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Polls for up to 30 s of wall time, each round moving the main looper's clock 100 ms and
     * sleeping 10 ms for real; the final assert checks the condition once more and on failure
     * reports the latest dialog title, which usually names the error screen reached.
     */
    static void until(BooleanSupplier c) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !c.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out " + title(), c.getAsBoolean());
    }

    /**
     * Builds a 30-byte scan record and hands it to every LE callback registered on the default
     * adapter, with a null device and RSSI -60. Bytes 0–8 come from head, bytes 9–24 from the
     * UUID's 32 hex digits, two per byte, byte 26 from major, and the rest stay zero; a UUID with
     * fewer digits makes substring throw.
     */
    static void beacon(String uuid, int major) {
        byte[] r = new byte[30];
        byte[] head = {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15};
        System.arraycopy(head, 0, r, 0, 9);
        String hex = uuid.replace("-", "");
        for (int i = 0; i < 16; i++)
            r[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        r[26] = (byte) major;
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())
            cb.onLeScan(null, -60, r);
    }

    private OpeningActivity open(String code, Uri link) {
        AppSession.getInstance().setLibraryCode(code);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OpeningActivity.class).setData(link);
        return a = Robolectric.buildActivity(OpeningActivity.class, i).setup().get();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * With no dialog shown, "" + d yields "null"; a dialog without an alertTitle view yields its
     * toString.
     */
    static String title() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null ? null : d.findViewById(R.id.alertTitle);
        return t == null ? "" + d : t.getText().toString();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startShowsLibraryBranchAndAppLinkPatron() throws Exception {
        // The link's query carries patron code, PIN, SSO flag and display code, which the asserts
        // below read back from AppSession.
        open("DEMO", Uri.parse("https://localhost/?patron_code=21234000000011&patron_pin=1234&patron_sso=false"
                + "&patron_display_code=A11"));
        until(() -> shown(R.id.opening_main_panel) && "Demo Public Library".equals(text(R.id.opening_version_text)));
        assertEquals("21234000000011", AppSession.getInstance().getPatronCodeOrEmpty());
        assertEquals("A11", AppSession.getInstance().getPatronDisplayCode());
        assertEquals("1234", AppSession.getInstance().getPatronPinOrEmpty());
        // A beacon sent before the scan starts would reach no callback.
        until(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // The library's own UUID with major 1 must resolve to the branch shown below, after which
        // the status text shows the patron name loaded from the server.
        beacon(AppSession.getInstance().beaconUuid, 1);
        until(() -> "Alice Martin".equals(text(R.id.opening_status_text)));
        assertEquals("Central Library", text(R.id.opening_branch_text));
    }

    @Test
    public void permissionAnswerAfterRotationReachesTheNewScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Camera is denied so the activity has to request it; the until below waits for that
        // request.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        AppSession.getInstance().setLibraryCode("DEMO");
        ActivityController<OpeningActivity> screen = Robolectric.buildActivity(OpeningActivity.class).setup();
        a = screen.get();
        until(() -> shadowOf(a).getLastRequestedPermission() != null);
        Bundle state = new Bundle();
        // Saving state and destroying the first instance mimics a configuration change.
        screen.pause().saveInstanceState(state).stop().destroy();
        // The answer reaches the new screen before it resumes, as after a turn of the device.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<OpeningActivity> turned = Robolectric.buildActivity(OpeningActivity.class).create(state).start();
        a = turned.get();
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        turned.postCreate(state).resume().visible();
        // The new instance must finish loading from the delivered answer without a fresh request.
        until(() -> shown(R.id.opening_main_panel) && "Demo Public Library".equals(text(R.id.opening_version_text)));
    }

    @Test
    public void noLibraryGpsDialogThenLocationPanelActivateAndTryAgain() throws Exception {
        // Null library code and null link lead to the GPS dialog; its positive button leads to the
        // location panel.
        open(null, null);
        until(() -> a.getString(R.string.gps_dialog_title).equals(title()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> shown(R.id.opening_location_panel));
        a.findViewById(R.id.opening_location_text).performClick();
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The location text opens ActivateActivity.
        assertEquals(ActivateActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Setting a code and pressing try again reloads the library on the same screen.
        AppSession.getInstance().setLibraryCode("DEMO");
        a.onTryAgainButton(null);
        until(() -> shown(R.id.opening_main_panel) && "Demo Public Library".equals(text(R.id.opening_version_text)));
    }

    @Test
    public void sevenQuickTapsTurnOnTestMode() throws Exception {
        open("DEMO", null);
        until(() -> shown(R.id.opening_main_panel));
        View logo = a.findViewById(R.id.opening_logo_image);
        // Six taps, then a 1.1 s pause in both looper and real time, restart the count: the next
        // four taps leave "3 more", i.e. 7 − 4, and three more reach seven and turn test mode on.
        for (int i = 0; i < 6; i++)
            TestSupport.tap(logo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Thread.sleep(1100);
        for (int i = 0; i < 4; i++)
            TestSupport.tap(logo);
        assertEquals("3 more taps to activate test mode", ShadowToast.getTextOfLatestToast());
        assertFalse(MeescanApplication.instance.testMode);
        for (int i = 0; i < 3; i++)
            TestSupport.tap(logo);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Test Mode Now Activated"));
        assertTrue(MeescanApplication.instance.testMode);
        until(() -> shown(R.id.opening_main_panel) && "Demo Public Library".equals(text(R.id.opening_version_text)));
    }

    @Test
    public void loadErrorsOfferRetryOrTheAppStore() throws Exception {
        // Code NOPE gives the load-error dialog; TEST2 gives the store dialog, whose positive
        // button opens the store page with ACTION_VIEW and finishes the activity. open reassigns
        // a, so the asserts concern the second screen.
        open("NOPE", null);
        until(() -> a.getString(R.string.app_load_error_title).equals(title()));
        open("TEST2", null);
        until(() -> a.getString(R.string.go_to_app_store_title).equals(title()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=org.riversidelibrary.app", next.getDataString());
        assertTrue(a.isFinishing());
    }
}
