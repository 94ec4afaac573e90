/*
 * When location permission is granted, starts a ProximityLocator with the step's timeout and
 * relays its answer through LoginForwardHandler. When permission is refused, it reports not onsite
 * with no branch straight to the step's callback.
 */
package ca.caltedor.meescan;

class LoginAfterPermission implements FlagCallback {
    final LocationPermissionStep step;

    public void onResult(boolean granted) {
        if (granted) {
            this.step.activity.awaitingPermission = true;
            ProximityLocator locator = new ProximityLocator();
            locator.start(this.step.hostActivity, this.step.timeoutMs, new LoginForwardHandler(this));
            return;
        }
        this.step.callback.onResult(false, null);
    }

    LoginAfterPermission(LocationPermissionStep locationPermissionStep) {
        this.step = locationPermissionStep;
    }
}
