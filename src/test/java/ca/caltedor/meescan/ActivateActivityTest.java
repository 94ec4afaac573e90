/*
 * Robolectric tests of the library activation screen, run against the local server that
 * TestSupport.server() sets up. A typed code is trimmed, loaded and returned with RESULT_OK. An
 * unknown code shows an inline error and keeps the screen open. A Code 39 barcode fed through the
 * scanner fills the code field. A library with its own app opens that app's store page and
 * finishes without keeping a code.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivateActivityTest {
    private ActivateActivity a;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        // AppSession is a shared instance, so the library code is cleared before each activity is
        // built and no earlier test's library leaks in.
        AppSession.getInstance().setLibraryCode(null);
        a = Robolectric.buildActivity(ActivateActivity.class).setup().get();
    }

    private void activate(String code) throws Exception {
        ((EditText) a.findViewById(R.id.activationCode)).setText(code);
        a.findViewById(R.id.active_button).performClick();
        // The progress view stops showing once the request has been answered, with success or
        // error, so this wait covers both outcomes.
        TestSupport.waitFor(() -> a.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
    }

    @Test
    public void typedCodeLoadsTheLibrary() throws Exception {
        // The surrounding spaces check trimming: the stored code is "DEMO" without them.
        activate(" DEMO ");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("DEMO", AppSession.getInstance().getLibraryCodeOrEmpty());
        assertEquals("Demo Public Library", AppSession.getInstance().libraryName);
    }

    @Test
    public void unknownCodeShowsTheErrorInline() throws Exception {
        activate("NOPE");
        TextView error = a.findViewById(R.id.errorText);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(error.getText().toString().contains("Unknown library code: NOPE"));
        assertFalse(a.isFinishing());
        assertFalse(AppSession.getInstance().hasLibraryCode());
        assertTrue(a.findViewById(R.id.active_button).isEnabled());
        ((EditText) a.findViewById(R.id.activationCode)).setText("  ");
        assertFalse(a.findViewById(R.id.active_button).isEnabled());
    }

    @Test
    public void scannedCode39FillsTheCode() throws Exception {
        // The scanner needs the camera permission and at least one back-facing camera registered
        // with the shadow before it can open one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        a.onScanButton(null);
        Intent scan = shadowOf(a).getNextStartedActivity();
        ScannerActivity s = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
        TestSupport.waitFor(() -> s.cameraOpen);
        SurfaceTexture texture = new SurfaceTexture(0);
        ((TextureView) s.findViewById(R.id.preview_view)).setSurfaceTexture(texture);
        // Robolectric draws no real surface, so the test supplies a texture and reports it
        // available itself.
        s.onSurfaceTextureAvailable(texture, 640, 480);
        Camera camera = ReflectionHelpers.getField(s, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A preview frame of width*height luma bytes plus half as much again for colour, e.g.
        // 640x480 gives 460800 bytes; all bytes start white (255).
        byte[] data = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(data, (byte) 255);
        // The one-row Code 39 barcode is a single line of bars, one module per preview column.
        BitMatrix m = new MultiFormatWriter().encode("MS/AB-12/", BarcodeFormat.CODE_39, size.width, 1);
        for (int i = 0; i < size.width * size.height; i++)
            data[i] = (byte) (m.get(i % size.width, 0) ? 0 : 255);
        s.onPreviewFrame(data, camera);
        TestSupport.waitFor(s::isFinishing);
        // The scanner's result is handed to the activation screen by hand, as two separately built
        // activities do not pass results between them.
        shadowOf(a).receiveResult(scan, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        // From the scanned text "MS/AB-12/" only "AB-12" ends up in the field.
        assertEquals("AB-12", ((EditText) a.findViewById(R.id.activationCode)).getText().toString());
    }

    @Test
    public void ownAppLibraryOffersItsUrl() throws Exception {
        activate("TEST2");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the started activity is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=org.riversidelibrary.app", view.getDataString());
        assertTrue(a.isFinishing());
        assertFalse(AppSession.getInstance().hasLibraryCode());
    }
}
