/*
 * Runs a single proximity decision over the session's branches. start clears old distances and,
 * unless location is disabled, feeds a cached fix (fromCache true) and continuous fused updates
 * (fromCache false) into evaluateLocation. It also starts a beacon scan and arms a 60-second
 * fallback timer. evaluateLocation ranks branches and counts candidates, and decideResult turns
 * those counts into a result, while a matching beacon skips both. finish reports once on the UI
 * thread, and cleanup then stops every source.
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

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Collections;
import java.util.Comparator;

/**
 * Picks the branch the user is at, from location fixes or a beacon whose major value matches a
 * branch's beaconId field. It reports (result, barcode) once through ResultCallback2.
 */
class ProximityLocator implements LocationListener {
    private ResultCallback2 callback;
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    private Activity activity;
    private Handler handler = null;
    private Runnable timeoutTask = null;
    /**
     * Branches whose distance plus accuracy fits within their radius.
     */
    private int nearCount;
    /**
     * Branches reachable only once accuracy is allowed for: distance at most radius plus accuracy,
     * but distance plus accuracy above radius.
     */
    private int borderlineCount;
    /**
     * Set by the first finish and never cleared, so each instance reports at most once.
     */
    private boolean finished;
    /**
     * How long live fixes may stay ambiguous after the first one; it comes from start's timeout
     * argument, unlike the fixed 60-second fallback timer.
     */
    private long timeoutMs;
    /**
     * Wall-clock time of the first live fix in the current window, or 0 while none has arrived.
     */
    private long firstFixTime;

    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter.LeScanCallback scanCallback = null;

    /**
     * Overwrites distance and accuracy on the shared session branch list,
     * then sorts that list in place.
     */
    private void evaluateLocation(Location location, boolean fromCache) {
        MeescanApplication.instance.setLocation(location);

        // One Location is reused for every branch, and only its coordinates change.
        Location branchLocation = new Location("internal");

        nearCount = 0;
        borderlineCount = 0;

        for (ItemInfo branch : AppSession.getInstance().branches) {
            Double distance = null;
            Double accuracy = null;

            // Only branches with a positive radius and a nonzero coordinate pair are measured. All
            // others get null values.
            if (branch.radius > 0.0 && (branch.latitude != 0.0 || branch.longitude != 0.0)) {
                branchLocation.setLatitude(branch.latitude);
                branchLocation.setLongitude(branch.longitude);

                distance = (double) location.distanceTo(branchLocation);
                accuracy = !location.hasAccuracy() ? 0.0 : (double) location.getAccuracy();
            }

            branch.distance = distance;
            branch.accuracy = accuracy;
        }

        Collections.sort(AppSession.getInstance().branches, new Comparator() {
            public int compareByDistance(ItemInfo a, ItemInfo b) {
                // Unmeasured branches sort to the end, and equal distances keep their order
                // because Collections.sort is stable.
                final double INVALID = Double.MAX_VALUE;
                double ad = a.distance != null ? a.distance : INVALID;
                double bd = b.distance != null ? b.distance : INVALID;

                return ad < bd ? -1 : ad > bd ? 1 : 0;
            }

            @Override
            public int compare(Object a, Object b) {
                return compareByDistance((ItemInfo) a, (ItemInfo) b);
            }
        });

        // Counts candidates from the nearest branch outward and stops at the first one out of
        // reach, so the candidates form a prefix of the sorted list. With radius 100 and accuracy
        // 30, distance 60 is near (90 ≤ 100), distance 80 is borderline (110 > 100 but 80 ≤ 130),
        // and distance 140 ends the loop.
        for (ItemInfo branch : AppSession.getInstance().branches) {

            if (branch.distance == null || branch.radius <= 0.0 || branch.accuracy == null)
                continue;

            if (branch.distance > branch.accuracy + branch.radius)
                break;

            if (branch.distance + branch.accuracy > branch.radius)
                ++borderlineCount;
            else
                ++nearCount;
        }

        // A cached fix decides only when it yields exactly one candidate. Otherwise it resets
        // firstFixTime, restarting the live window even if one had already begun.
        if (fromCache) {

            if (nearCount + borderlineCount == 1)
                decideResult();
            else
                firstFixTime = 0;
        } else {

            long now = System.currentTimeMillis();

            if (firstFixTime == 0)
                firstFixTime = now;

            // Live fixes keep waiting unless exactly one branch is near and none is borderline,
            // for up to timeoutMs after the first live fix. For example, with timeoutMs 5000, two
            // near branches at 0 ms and again at 6000 ms lead to a decision on the second fix.
            if ((nearCount != 1 || borderlineCount != 0) && (now - firstFixTime) <= timeoutMs)
                return;

            decideResult();
        }
    }

    /**
     * One candidate gives false with that branch's code, read from index 0 because the candidates
     * form a prefix of the sorted list. No candidate gives false with no code, and two or more
     * give true with no code. The counts come from the latest evaluation, or stay 0 if no fix
     * arrived before the timer.
     */
    private void decideResult() {
        String barcode = null;
        Boolean result;

        if (nearCount + borderlineCount == 1) {
            result = false;
            barcode = AppSession.getInstance().branches.get(0).code;
        } else if (nearCount + borderlineCount == 0)
            result = false;
        else
            result = true;

        finish(result, barcode);
    }


    /**
     * Synchronized so that location fixes, beacon sightings and the timer cannot both report; the
     * callback and cleanup are posted to the UI thread in that order.
     */
    private synchronized void finish(final Boolean result, final String barcode) {

        if (finished)
            return;

        finished = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result, barcode);
                cleanup();
            }
        });
    }

    private boolean startBeaconScan() {
        bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // With no adapter, or with Bluetooth off, the fields are cleared so that cleanup skips
        // stopLeScan.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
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

                // The same fixed-header test on the bytes at indices 0, 1 and 3 to 8; & 0xFF lets
                // the signed byte at index 4 compare equal to 255.
                if (scanRecord[0] == 2
                        && scanRecord[1] == 0x01
                        && scanRecord[3] == 26
                        && (scanRecord[4] & 0xFF) == 255
                        && scanRecord[5] == 0x4C
                        && scanRecord[6] == 0x00
                        && scanRecord[7] == 0x02
                        && scanRecord[8] == 0x15
                        ) {

                    uuid = String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
                            scanRecord[9], scanRecord[10], scanRecord[11], scanRecord[12],
                            scanRecord[13], scanRecord[14], scanRecord[15], scanRecord[16],
                            scanRecord[17], scanRecord[18], scanRecord[19], scanRecord[20],
                            scanRecord[21], scanRecord[22], scanRecord[23], scanRecord[24]);

                    // Unsigned big-endian values: bytes 0x01 and 0x2C give 300. Only major is
                    // matched against branches.
                    major = (scanRecord[25] & 0xFF) * 0x100 + (scanRecord[26] & 0xFF);
                    minor = (scanRecord[27] & 0xFF) * 0x100 + (scanRecord[28] & 0xFF);
                }

                // Only beacons matching the session UUID count. The first branch whose beaconId
                // equals major wins.
                if (uuid == null || !uuid.equals(AppSession.getInstance().beaconUuid))
                    return;

                for (ItemInfo branch : AppSession.getInstance().branches) {
                    if (branch.beaconId == major) {
                        finish(false, branch.code);
                        break;
                    }
                }
            }
        };

        bluetoothAdapter.startLeScan(scanCallback);
        return true;
    }

    /**
     * Stops the timer, the location updates and the scan, nulling each one so a repeated call
     * finds nothing to stop.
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

    void start(final Activity activity, int timeout, final ResultCallback2 callback) {
        this.callback = callback;
        this.activity = activity;

        // Clears values left by an earlier run so that unmeasured branches sort last.
        for (ItemInfo branch : AppSession.getInstance().branches) {
            branch.distance = null;
            branch.accuracy = null;
        }

        nearCount = 0;
        borderlineCount = 0;
        firstFixTime = 0;
        timeoutMs = timeout;

        // With location disabled, the result is false with no code, and no fix or beacon source is
        // started.
        if (!AppSession.getInstance().enableLocation) {
            finish(false, null);
            return;
        }

        if (MeescanApplication.instance.hasLocationPermission(activity)) {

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

            locationClient.getLocationAvailability().addOnSuccessListener(new OnSuccessListener() {
                @Override
                public void onSuccess(Object o) {
                    LocationAvailability locAvail = (LocationAvailability) o;
                    if (locAvail.isLocationAvailable()) {
                        // A cached fix can decide at once, before any live update arrives.
                        locationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener() {
                            @Override
                            public void onSuccess(Object o) {
                                Location location = (Location) o;
                                if (location != null)
                                    evaluateLocation(location, true);
                            }
                        });
                    }
                }
            });

            // Live results reach evaluateLocation through onLocationChanged with fromCache false.
            locationClient.requestLocationUpdates(request, locationCallback, null);
        }

        if (MeescanApplication.instance.hasBluetoothScanPermission(activity)) {
            if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                startBeaconScan();
        }

        handler = new Handler();
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                decideResult();
            }
        };
        // The fallback timer, in milliseconds, is independent of timeoutMs and decides on whatever
        // counts exist when it fires.
        handler.postDelayed(timeoutTask, 60 * 1000);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null)
            evaluateLocation(location, false);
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
