package ca.caltedor.meescan;

/**
 * Delivers a status flag with the receipt email and a message.
 */
interface StatusCallback
{
    void onResult(boolean success, String email, String message);
}
