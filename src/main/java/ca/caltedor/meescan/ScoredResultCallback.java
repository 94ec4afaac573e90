package ca.caltedor.meescan;

/**
 * Like ResultCallback, plus a numeric score.
 */
interface ScoredResultCallback {
    void onResult(boolean success, String message, double score);
}
