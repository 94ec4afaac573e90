package ca.caltedor.meescan;

/**
 * Delivers a status flag with a reference and an error message.
 */
interface StatusCallback
{
    void onResult(boolean iff1, String reference, String errmsg);
}
