package ca.caltedor.meescan;

/**
 * Like ResultCallback, plus the amount owing.
 */
interface ScoredResultCallback {
    void onResult(boolean success, String message, double amountOwing);
}
