/*
 * Receives one proximity decision: a flag and an optional branch barcode.
 */
package ca.caltedor.meescan;

interface ResultCallback2 {
    void onResult(Boolean isOnsite, String barcode);
}
