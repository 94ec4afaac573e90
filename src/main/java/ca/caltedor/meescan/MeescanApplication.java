package ca.caltedor.meescan;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import java.security.Key;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.resources.PermissionHelper;

/**
 * Holds the single Application object; the constructor stores it in the static field so the static
 * helpers below can reach a Context.
 */
public class MeescanApplication extends Application {

    /**
     * The running application instance.
     */
    public static MeescanApplication instance;

    private PermissionHelper helper = new PermissionHelper();

    /**
     * The last location that was set.
     */
    public Location location = null;

    /**
     * Whether the app runs in test mode.
     */
    public boolean testMode = false;

    /**
     * Base64-decodes the input, then decrypts it with Blowfish in ECB mode with PKCS5 padding. The
     * key bytes and the resulting text both use the platform default charset. Any failure, such as
     * bad Base64, wrong padding or a bad key, is printed and returns null, so callers must handle
     * null.
     */
    public static String decrypt (String encrypted) {
        try {
            String key = "REPLACE_WITH_BLOWFISH_KEY";
            Cipher cipher = Cipher.getInstance("BLOWFISH/ECB/PKCS5Padding");
            Key decKey = new SecretKeySpec(key.getBytes(), "BLOWFISH");
            cipher.init(Cipher.DECRYPT_MODE, decKey);
            String decrypted = new String(
                    cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)));
            return decrypted;
        }
        catch (Exception e) {
            e.printStackTrace();
                return null;
        }
    }

    /**
     * Returns null until the constructor below has run.
     */
    public static Context getInstance() {
        return instance;
    }

    public static String getAppName() {
        Context context = getInstance();
        ApplicationInfo info = context.getApplicationInfo();
        int stringId = info.labelRes;
        // A labelRes of 0 means the manifest label is a literal string rather than a resource.
        // Otherwise the resource is resolved in the current locale.
        return stringId == 0 ? info.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    public MeescanApplication() {
        super();
        // Set in the constructor rather than in onCreate, so the static accessors work from the
        // moment the object exists.
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public String getVersionName() {
        int versionCode = 40900;
        String versionName = "4.9.0";
        // In test mode only the code changes, giving "4.9.0 (999999)" instead of "4.9.0 (40900)".
        if (testMode) {
            versionCode = 999999;
        }
        return String.format(Locale.getDefault(), "%s (%d)", versionName, versionCode);
    }

    /**
     * Checks whether the Bluetooth scan permission is granted.
     *
     * @param context  the activity context
     * @return  true if permission granted, otherwise false
     */
    public boolean hasBluetoothScanPermission(Context context) {
        // BLUETOOTH_SCAN exists only from Android 12 (S); older versions have no runtime check for
        // it, so it is reported as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        else {
            int state = ContextCompat.checkSelfPermission(context,
                    android.Manifest.permission.BLUETOOTH_SCAN);
            return state == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Checks whether this device camera access granted.
     *
     * @param context  the activity context
     * @return  true if permission granted, otherwise false
     */
    public boolean hasCameraPermission(Context context) {
        // Runtime permissions start at Android 6 (M); before that they are granted at install
        // time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        else {
            int state = ContextCompat.checkSelfPermission(context,
                    android.Manifest.permission.CAMERA);
            return state == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Checks whether this device location services granted.
     *
     * @param context  the activity context
     * @return  true if permission granted, otherwise false
     */
    public boolean hasLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        else {
            int state = ContextCompat.checkSelfPermission(context,
                    android.Manifest.permission.ACCESS_FINE_LOCATION);
            return state == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Sets the new location.
     *
     * @param location  the new location
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Starts this application's helper object for the given activity.
     *
     * @param activity  the current activity context
     */
    public void initHelper(Activity activity) {
        helper.start(activity);
    }

    /**
     * Stops this application's helper object.
     */
    public void stopHelper() {
        helper.stop();
    }
}
