/*
 * Callback that receives a pickup status and a message.
 */
package ca.caltedor.meescan;

interface ProfileCallback {
    void onResult(PickupStatus status, String message);
}
