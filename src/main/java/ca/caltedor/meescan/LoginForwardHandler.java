/*
 * Relays the locator's onsite flag and branch code to the permission step's callback. It first
 * clears awaitingPermission so that a later onRestart may start a pass again.
 */
package ca.caltedor.meescan;

class LoginForwardHandler implements ResultCallback2 {
    final LoginAfterPermission loginAfterPermission;

    public void onResult(Boolean isOnsite, String branch) {
        this.loginAfterPermission.step.activity.awaitingPermission = false;
        this.loginAfterPermission.step.callback.onResult(isOnsite, branch);
    }

    LoginForwardHandler(LoginAfterPermission loginAfterPermission) {
        this.loginAfterPermission = loginAfterPermission;
    }
}
