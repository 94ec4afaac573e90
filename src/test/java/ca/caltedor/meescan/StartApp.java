package ca.caltedor.meescan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ca.caltedor.meescan.standin.ApiStandIn;

/**
 * The start (README): the host's part only. Starts the API stand-in, launches OpeningActivity
 * through Robolectric, runs the main looper through the splash and the start-up checks, and saves
 * a picture of the screen as target/opening-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Stopped in the finally below even when launching or drawing fails, so port 8443 is free
     * again afterwards.
     */
    @Test
    public void start() throws Exception {
        ApiStandIn server = ApiStandIn.start(8443);
        try {
            // Granted before the activity is built, so its start-up checks find these permissions
            // already held.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
            OpeningActivity activity = Robolectric.buildActivity(OpeningActivity.class).setup().get();
            runLooper();
            // This host has no location fix: the app asks, and "again" shows the activation panel.
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Null when no dialog was ever shown; isShowing skips one already dismissed.
            if (dialog != null && dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                runLooper();
            }
            View screen = activity.getWindow().getDecorView();
            // createBitmap throws on a zero width or height, so this relies on setup() having laid
            // out the window.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // FileOutputStream fails if the target folder does not exist; the quality argument is
            // ignored for PNG.
            try (FileOutputStream out = new FileOutputStream("target/opening-screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop();
        }
    }

    private static void runLooper() throws InterruptedException {
        // 100 rounds of 200 ms advance the looper clock by 20 s, while the 50 ms sleeps give
        // background threads about 5 s of real time.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }
}
