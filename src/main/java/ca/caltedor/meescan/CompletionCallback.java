/*
 * Callback that signals completion without passing back a result.
 */
package ca.caltedor.meescan;

interface CompletionCallback {
    void onComplete();
}
