/*
 * Works out which service point the device is at from location fixes, then looks up that point's
 * library code and reports the outcome once through a FlagCallback. start loads the session's
 * service points. Its callback then feeds a cached fix and continuous fused-location updates into
 * checkLocation, starts a Bluetooth LE scan whose sightings are only logged, and arms a timeout.
 * The first of a matching fix, an unmatched fix on an already activated app, or the timeout calls
 * finish, which ignores later calls and ends with cleanup stopping every source.
 */
package ca.caltedor.meescan;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Map;
import java.util.Set;

import servicepoint.ServicePoint;

class GeoactivationScanner implements LocationListener {
    /**
     * Exclusive upper bound, in metres as Location.getAccuracy reports them, on the accuracy of
     * fixes that checkLocation will test; fixes at or above it are ignored.
     */
    private double maxAccuracy;
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    private FlagCallback callback;
    private Activity activity;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothAdapter.LeScanCallback scanCallback;

    private Handler handler = null;
    private Runnable timeoutTask = null;
    /**
     * Set by the first finish call and never cleared, so each instance delivers at most one
     * result.
     */
    private boolean done = false;

    /**
     * Synchronized because location callbacks and the timeout may race to finish, and only the
     * first caller proceeds. With a service point and a true result, it asks the session for that
     * point's library code and reports true only if the lookup succeeds; every other path reports
     * false. The callback and cleanup are posted to the UI thread in that order, so resources are
     * released only after the result is delivered.
     */
    private synchronized void finish(boolean result, Integer servicePoint) {
        if (done)
            return;
        done = true;

        Log.d("Geoactivator", "Service point id: " + servicePoint);

        if (servicePoint != null && result) {
            AppSession.getInstance().fetchLibraryCodeForServicePoint(servicePoint, new ResultCallback() {
                @Override
                public void onResult(final boolean success, final String libraryCode) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            boolean resultToReturn;
                            if (success) {
                                Log.d("Geoactivator", "Geoactivation result: " + libraryCode);
                                // The code is stored in the session before the callback runs, so
                                // the callback can already read it.
                                AppSession.getInstance().setLibraryCode(libraryCode);
                                resultToReturn = true;
                            } else {
                                Log.d("Geoactivator", "Lookup failed");
                                resultToReturn = false;
                            }
                            callback.onResult(resultToReturn);
                            cleanup();
                        }
                    });
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(false);
                    cleanup();
                }
            });
        }
    }

    /**
     * Tests a fix against each service point's circle and finishes on the first hit in the map's
     * iteration order. A fix without accuracy counts as 0 and passes the filter whenever
     * maxAccuracy is positive. For example, with maxAccuracy 50 a fix of accuracy 20 is tested,
     * while one of 80 is dropped and the scanner waits for the next update or the timeout.
     */
    private void checkLocation(Location loc) {
        if (loc == null)
            return;
        Log.d("Geoactivator", "Location(" + loc.getProvider() + "): LAT=" + String.valueOf(loc.getLatitude()) + " LON="
                + String.valueOf(loc.getLongitude()) + " ACCURACY=" + String.valueOf(loc.getAccuracy()));
        double accuracy = !loc.hasAccuracy() ? 0.0 : loc.getAccuracy();
        if (accuracy >= 0.0 && accuracy < this.maxAccuracy) {
            Set<Map.Entry<Integer, ServicePoint>> areas = AppSession.getInstance().servicePoints.entrySet();
            for (Map.Entry<Integer, ServicePoint> entry : areas) {
                Integer servicePointId = entry.getKey();
                ServicePoint area = entry.getValue();
                Location centre = new Location("internal");
                centre.setLatitude(area.latitude);
                centre.setLongitude(area.longitude);
                double distance = centre.distanceTo(loc);
                // Inclusive bound: a fix exactly radius metres from the centre still matches.
                if (distance <= area.radius) {
                    Log.d("Geoactivator", String.format("Distance to [%d]: %fm", servicePointId, distance));
                    finish(true, servicePointId);
                    return;
                }
            }
            // No service point matched. If the app already holds a library code, the scan stops
            // with false at once; otherwise it keeps waiting for better fixes until the timeout.
            if (AppSession.getInstance().hasLibraryCode()) {
                Log.d("Geoactivator", "Location not identified but app already activated, aborting....");
                finish(false, null);
            }
        }
    }

    /**
     * Returns false and clears both Bluetooth fields when there is no adapter or it is off, so
     * cleanup never tries to stop a scan that did not start.
     */
    private boolean startBeaconScan() {
        bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.w("Geoactivator", "Bluetooth not enabled");
            bluetoothManager = null;
            bluetoothAdapter = null;
            return false;
        }

        scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                String uuid = null;
                int major = 0;
                int minor = 0;

                // Only records whose fixed header bytes at indices 0, 1 and 3 to 8 match are
                // parsed; index 2 is not checked. The & 0xFF is needed because Java bytes are
                // signed, so a raw byte can never equal 255.
                if (scanRecord[0] == 2
                        && scanRecord[1] == 0x01
                        && scanRecord[3] == 26
                        && (scanRecord[4] & 0xFF) == 255
                        && scanRecord[5] == 0x4C
                        && scanRecord[6] == 0x00
                        && scanRecord[7] == 0x02
                        && scanRecord[8] == 0x15
                        ) {

                    // The sixteen bytes at indices 9 to 24 become an uppercase hex string grouped
                    // 8-4-4-4-12.
                    uuid = String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
                            scanRecord[9], scanRecord[10], scanRecord[11], scanRecord[12],
                            scanRecord[13], scanRecord[14], scanRecord[15], scanRecord[16],
                            scanRecord[17], scanRecord[18], scanRecord[19], scanRecord[20],
                            scanRecord[21], scanRecord[22], scanRecord[23], scanRecord[24]);

                    // Each value is an unsigned big-endian 16-bit number: bytes 0x01 and 0x2C give
                    // 1*256 + 44 = 300, and a byte of -1 counts as 255.
                    major = (scanRecord[25] & 0xFF) * 0x100 + (scanRecord[26] & 0xFF);
                    minor = (scanRecord[27] & 0xFF) * 0x100 + (scanRecord[28] & 0xFF);
                }

                if (uuid != null) {
                    Log.d("Geoactivator", "Beacon: " + uuid + " " + major + ":" + minor);
                    uuid.equals("2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6");
                }
            }
        };

        bluetoothAdapter.startLeScan(scanCallback);
        return true;
    }

    /**
     * Releases the timeout, the location updates and the scan in turn, nulling each one so that a
     * repeated call does nothing.
     */
    private void cleanup() {

        if (handler != null && timeoutTask != null)
            handler.removeCallbacks(timeoutTask);
        handler = null;
        timeoutTask = null;

        if (locationClient != null)
            locationClient.removeLocationUpdates(locationCallback);
        locationClient = null;

        if (bluetoothAdapter != null) {
            stopBeaconScan();
            bluetoothAdapter = null;
            bluetoothManager = null;
        }
    }

    private void stopBeaconScan() {
        bluetoothAdapter.stopLeScan(scanCallback);
    }

    /**
     * The callback, activity and accuracy bound are stored before anything asynchronous starts,
     * because finish and checkLocation read them. All other setup waits for the service points
     * fetch; if none exist, the result is false at once.
     */
    void start(final Activity activity, final int timeout, final double maxAccuracy, FlagCallback callback) {
        this.callback = callback;
        this.activity = activity;
        this.maxAccuracy = maxAccuracy;

        AppSession.getInstance().fetchServicePoints(new Action() {
            @Override
            public void execute() {
                if (AppSession.getInstance().servicePoints.size() < 1) {
                    finish(false, null);
                    return;
                }

                if (MeescanApplication.instance.hasLocationPermission(activity)) {
                    Log.d("Geoactivator", "Initiating geoactivation");

                    locationClient = LocationServices.getFusedLocationProviderClient(activity);

                    LocationRequest request = LocationRequest.create();
                    request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    request.setInterval(100);
                    request.setFastestInterval(10);
                    request.setMaxWaitTime(100);

                    locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            Location location = locationResult.getLastLocation();
                            onLocationChanged(location);
                        }
                    };

                    // A cached fix from getLastLocation can give a quick answer, while the 100 ms
                    // update requests keep supplying fresh fixes.
                    locationClient.getLocationAvailability().addOnSuccessListener(new OnSuccessListener() {
                        @Override
                        public void onSuccess(Object o) {
                            LocationAvailability locAvail = (LocationAvailability) o;
                            if (locAvail.isLocationAvailable()) {
                                // there's a local cache of the most recent location
                                // found - try to get it!

                                Log.d("Geoactivator", "Location should be avaiable...");

                                locationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener() {
                                    @Override
                                    public void onSuccess(Object o) {
                                        // getLastLocation may yield null, and onLocationChanged
                                        // drops it.
                                        Location location = (Location) o;
                                        Log.d("Geoactivator", "Most recent location retrieved");
                                        // we got a location - check it out!
                                        onLocationChanged(location);
                                    }
                                });
                            }
                        }
                    });

                    locationClient.requestLocationUpdates(request, locationCallback, null);
                }

                if (MeescanApplication.instance.hasBluetoothScanPermission(activity)) {
                    Log.w("Geoactivator", "Starting scan for BLE beacons");

                    if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                        startBeaconScan();
                    else
                        Log.w("Geoactivator", "Bluetooth LE not available");
                }

                // new Handler() binds to the looper of the thread running this callback, so the
                // timeout fires there, after timeout milliseconds. It is armed last, so an empty
                // service point list finishes without ever creating a timer.
                handler = new Handler();
                timeoutTask = new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Geoactivator", "Timeout");
                        finish(false, null);
                    }
                };
                handler.postDelayed(timeoutTask, timeout);
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null)
            checkLocation(location);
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
