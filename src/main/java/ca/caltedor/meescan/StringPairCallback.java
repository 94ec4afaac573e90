package ca.caltedor.meescan;

/**
 * Delivers a success flag with a message and a URL.
 */
interface StringPairCallback
{
    void onResult(boolean success, String message, String url);
}
