/*
 * Tests ScannerActivity's config, pattern and template rules on synthetic preview frames and
 * manual entry. start passes the extras under prefix P, waits until the manual entry row is
 * visible, checks the camera opened, and gives the preview view a SurfaceTexture reported as
 * available. frame paints a one-row barcode from ZXing into rows of a white frame, hands it to
 * onPreviewFrame and waits until the activity either finishes or clears frameReady, so each call
 * sees one decode. setUp provides a back camera with flash and the camera permission.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import java.time.Duration;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
    private static final String P = "ca.caltedor.meescan.scanner.";
    private static final String CODE = "31234000000013";

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    /**
     * last and lastTime are passed only when last is non-null; multi-scan is always enabled and
     * on.
     */
    private ScannerActivity start(String config, String pattern, String template, String last, long lastTime) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScannerActivity.class)
                .putExtra(P + "config", config).putExtra(P + "pattern", pattern).putExtra(P + "template", template)
                .putExtra(P + "multi_scan_enabled", true).putExtra(P + "multi_scan", true);
        if (last != null)
            intent.putExtra(P + "last_scan_barcode", last).putExtra(P + "last_scan_time", lastTime);
        ActivityController<ScannerActivity> c = Robolectric.buildActivity(ScannerActivity.class, intent).setup();
        ScannerActivity a = c.get();
        TestSupport.waitFor(() -> a.findViewById(R.id.manual_entry_container).getVisibility() == View.VISIBLE);
        assertTrue(a.cameraOpen);
        SurfaceTexture texture = new SurfaceTexture(0);
        ((TextureView) a.findViewById(R.id.preview_view)).setSurfaceTexture(texture);
        a.onSurfaceTextureAvailable(texture, 640, 480);
        return a;
    }

    /** Hands over a frame whose strip rows [from, to) show the barcode; waits until it is decoded. */
    private void frame(ScannerActivity a, BarcodeFormat format, String text, int from, int to) throws Exception {
        Camera camera = ReflectionHelpers.getField(a, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        byte[] data = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(data, (byte) 255);
        BitMatrix m = new MultiFormatWriter().encode(text, format, w, 1);
        for (int y = (h - 100) / 2 + from; y < (h - 100) / 2 + to; y++)
            for (int x = 0; x < w; x++)
                data[y * w + x] = (byte) (m.get(x, 0) ? 0 : 255);
        a.onPreviewFrame(data, camera);
        TestSupport.waitFor(() -> a.isFinishing() || !(boolean) ReflectionHelpers.getField(a, "frameReady"));
    }

    @Test
    public void scansCodeFromPreviewFrame() throws Exception {
        // CODE_128 is in the config and CODE matches 3 followed by 13 digits; the flash button
        // switches the mode from OFF to TORCH.
        ScannerActivity a = start("CODABAR CODE128", "^(3\\d{13})$", "$1", null, -1);
        Camera camera = ReflectionHelpers.getField(a, "camera");
        Camera.Parameters p = camera.getParameters();
        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(p);
        a.findViewById(R.id.flash_button).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        frame(a, BarcodeFormat.CODE_128, CODE, 0, 100);
        assertTrue(a.isFinishing());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(CODE, result.getStringExtra("ca.caltedor.meescan.barcode"));
        assertTrue(result.getBooleanExtra("ca.caltedor.meescan.multi_scan", false));
    }

    @Test
    public void manualEntryUsesPatternAndTemplate() throws Exception {
        // X12 fails the pattern, so no_result_view shows and the activity stays; B1234 captures
        // 1234 and template 3$1 yields 31234.
        ScannerActivity a = start("CODE39", "^B(\\d+)$", "3$1", null, -1);
        a.onManualEntryClick(null);
        EditText field = a.findViewById(R.id.manual_entry);
        field.setText("X12");
        a.onEditorAction(field, EditorInfo.IME_ACTION_DONE, null);
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_result_view).getVisibility());
        field.setText("B1234");
        a.onEditorAction(field, EditorInfo.IME_ACTION_DONE, null);
        assertTrue(a.isFinishing());
        assertEquals("31234", shadowOf(a).getResultIntent().getStringExtra("ca.caltedor.meescan.barcode"));
    }

    @Test
    public void rejectsUnconfiguredFormatAndDisagreeingStrips() throws Exception {
        // CODE_39 is not in the config, so no result is shown. Filling rows 0–50 of the 100-row
        // strip is not accepted, while rows 0–75 are.
        ScannerActivity a = start("CODE128", "^(.*)$", "$1", null, -1);
        frame(a, BarcodeFormat.CODE_39, "ABC", 0, 100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_result_view).getVisibility());
        assertFalse(a.isFinishing());
        frame(a, BarcodeFormat.CODE_128, CODE, 0, 50);
        assertFalse(a.isFinishing());
        frame(a, BarcodeFormat.CODE_128, CODE, 0, 75);
        assertTrue(a.isFinishing());
        assertEquals(CODE, shadowOf(a).getResultIntent().getStringExtra("ca.caltedor.meescan.barcode"));
    }

    @Test
    public void repeatWithinFiveSecondsIsIgnored() throws Exception {
        // A last scan of the same code right now blocks repeats: at 4900 ms it is still ignored
        // and at 5000 ms it is accepted.
        ScannerActivity a = start("CODE128", "^(3\\d{13})$", "$1", CODE, SystemClock.elapsedRealtime());
        frame(a, BarcodeFormat.CODE_128, CODE, 0, 100);
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        frame(a, BarcodeFormat.CODE_128, CODE, 0, 100);
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        frame(a, BarcodeFormat.CODE_128, CODE, 0, 100);
        assertTrue(a.isFinishing());
    }

    @Test
    public void rulesOfFormatConfig() {
        // CODE39 and I2OF5 map to CODE_39 and ITF, FAST and QR add nothing, and the double space
        // is tolerated; a config of only FAST and QR is invalid.
        assertEquals(java.util.Arrays.asList(BarcodeFormat.CODE_39, BarcodeFormat.ITF),
                new java.util.ArrayList<Object>(ScannerActivity.parseFormats("CODE39  FAST I2OF5 QR")));
        assertFalse(ScannerActivity.isValidConfig("FAST QR"));
    }
}
