/*
 * Reports whether the app runs as an instant app and caches the answer with the application
 * context it was computed for. The method is synchronized so the two static fields change
 * together. From Android O the package manager answers; on older versions the answer is whether a
 * named runtime class can be loaded.
 */
package app.instantapp;

import com.google.android.gms.common.util.PlatformVersion;

import android.content.Context;

public abstract class InstantAppDetector {

    private static Boolean cachedResult;
    private static Context appContext;

    public static synchronized boolean isInstantApp(Context context) {
        Context applicationContext = context.getApplicationContext();
        // The cached answer is reused only for the same application context; any other context
        // recomputes it.
        if (appContext != null && cachedResult != null && appContext == applicationContext)
            return cachedResult.booleanValue();

        cachedResult = null;

        if (PlatformVersion.isAtLeastO()) {
            cachedResult = applicationContext.getPackageManager().isInstantApp();
        } else {
            // Fall back to probing for the instant apps runtime class.
            try {
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedResult = true;
            }
            catch (ClassNotFoundException ex) {
                cachedResult = false;
            }
        }

        appContext = applicationContext;
        return cachedResult;
    }

}
