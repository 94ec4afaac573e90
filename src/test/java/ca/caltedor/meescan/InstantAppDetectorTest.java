/*
 * Checks InstantAppDetector against the Robolectric application. The installed app reports that it
 * is not instant, and the answer for that application is reused even after the package's instant
 * flag is switched on through reflection. A wrapper context that returns itself as its application
 * context gets a fresh answer, which sees the flag and reports true.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.instantapp.InstantAppDetector;

@RunWith(RobolectricTestRunner.class)
public class InstantAppDetectorTest {
    @Test
    public void installedAppIsNotInstantAndTheAnswerIsKeptPerApplication() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(InstantAppDetector.isInstantApp(app));
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        int instant = ReflectionHelpers.getStaticField(ApplicationInfo.class, "PRIVATE_FLAG_INSTANT");
        // ORs the hidden instant bit into the privateFlags of the ApplicationInfo held by the
        // shadow package manager.
        ReflectionHelpers.setField(info, "privateFlags", (int) ReflectionHelpers.getField(info, "privateFlags") | instant);
        assertFalse(InstantAppDetector.isInstantApp(app));
        // ContextWrapper forwards getPackageManager to the app, so the only difference from the
        // app is which object counts as the application context.
        Context other = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        assertTrue(InstantAppDetector.isInstantApp(other));
    }
}
