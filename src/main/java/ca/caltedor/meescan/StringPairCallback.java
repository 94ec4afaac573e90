package ca.caltedor.meescan;

/**
 * Delivers a success flag with two string results.
 */
interface StringPairCallback
{
    void onResult(boolean success, String arg1, String arg2);
}
