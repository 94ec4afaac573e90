/*
 * Keeps the application's stored location fed from the device while started. start() runs only
 * with location permission and only once until stop(); for the GPS and network providers it seeds
 * MeescanApplication.instance.location from a newer last-known fix, then subscribes this listener
 * to updates. stop() unsubscribes and clears the manager so start() can run again. Every non-null
 * fix reported afterwards replaces the stored one.
 */
package app.resources;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import ca.caltedor.meescan.MeescanApplication;

/**
 * While started, and only with location permission, keeps the application's location current
 * from the GPS and network providers.
 */
public class PermissionHelper implements LocationListener {
    /**
     * A non-null value marks the helper as started.
     */
    private LocationManager locationManager = null;

    /**
     * Does nothing while already started or without location permission.
     */
    public void start(Activity activity) {
        if (locationManager != null || !MeescanApplication.instance.hasLocationPermission(activity))
            return;

        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            if (!locationManager.getAllProviders().contains(provider))
                continue;

            Location last = locationManager.getLastKnownLocation(provider);
            Location current = MeescanApplication.instance.location;
            // A provider's cached fix replaces the stored one only if its time is later, e.g. last
            // at 5000 ms against stored 4000 ms is taken, 3000 ms is not.
            if (last != null && (current == null || last.getTime() > current.getTime()))
                MeescanApplication.instance.setLocation(last);

            // Asks for updates about every 1000 ms with no minimum distance.
            locationManager.requestLocationUpdates(provider, 1000, 0, this);
        }
    }

    public void stop() {
        if (locationManager != null)
            locationManager.removeUpdates(this);
        locationManager = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null)
            MeescanApplication.instance.setLocation(location);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }
}
