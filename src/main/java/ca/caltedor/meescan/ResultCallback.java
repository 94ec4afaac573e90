/*
 * Callback that reports success or failure with a message.
 */
package ca.caltedor.meescan;

interface ResultCallback {
    void onResult(boolean success, String message);
}
